package io.gravitee.am.authorizationengine.api;

import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineRequest;
import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineResponse;
import io.reactivex.rxjava3.core.Single;

/**
 * Stand-in for the host gateway's authorization engine: it decides one access request.
 */
public interface AuthorizationEngineProvider {

    Single<AuthorizationEngineResponse> check(AuthorizationEngineRequest request);
}

package io.gravitee.am.gateway.handler.common.authorizationengine;

import io.gravitee.am.authorizationengine.api.AuthorizationEngineProvider;
import io.reactivex.rxjava3.core.Maybe;

/**
 * Stand-in for the host gateway's authorization engine registry of a domain; the host hands in the
 * implementation.
 */
public interface AuthorizationEngineManager {

    /**
     * @return the domain's default engine, or empty when the domain has none
     */
    Maybe<AuthorizationEngineProvider> getDefault();
}

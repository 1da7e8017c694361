package io.gravitee.am.gateway.handler.common.protectedresource;

import io.gravitee.am.model.oidc.Client;
import io.reactivex.rxjava3.core.Maybe;

/**
 * Stand-in for the host gateway's view of the domain's protected resources, each found as the
 * client it authenticates as; the host hands in the implementation.
 */
public interface ProtectedResourceSyncService {

    Maybe<Client> findByClientId(String clientId);
}

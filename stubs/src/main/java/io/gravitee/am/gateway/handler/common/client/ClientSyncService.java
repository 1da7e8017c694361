package io.gravitee.am.gateway.handler.common.client;

import io.gravitee.am.model.oidc.Client;
import io.reactivex.rxjava3.core.Maybe;

/**
 * Stand-in for the host gateway's view of the domain's OAuth2 clients; the host hands in the
 * implementation.
 */
public interface ClientSyncService {

    Maybe<Client> findByClientId(String clientId);
}

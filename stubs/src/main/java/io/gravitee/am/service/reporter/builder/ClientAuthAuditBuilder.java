package io.gravitee.am.service.reporter.builder;

import io.gravitee.am.model.oidc.Client;

/**
 * Stand-in for the host gateway's audit of one client authentication.
 */
public class ClientAuthAuditBuilder extends AuditBuilder<ClientAuthAuditBuilder> {

    public ClientAuthAuditBuilder clientActor(Client client) {
        return set("client", client.getClientId());
    }
}

package io.gravitee.am.service.reporter.builder.gateway;

import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineRequest;
import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineResponse;
import io.gravitee.am.model.Domain;
import io.gravitee.am.model.oidc.Client;
import io.gravitee.am.service.reporter.builder.AuditBuilder;

/**
 * Stand-in for the host gateway's audit of one access evaluation.
 */
public class PermissionEvaluatedAuditBuilder extends AuditBuilder<PermissionEvaluatedAuditBuilder> {

    public PermissionEvaluatedAuditBuilder decisionId(String decisionId) {
        return set("decisionId", decisionId);
    }

    public PermissionEvaluatedAuditBuilder domain(Domain domain) {
        return set("domain", domain.getId());
    }

    /**
     * The client may be null when no client authentication ran before the evaluation.
     */
    public PermissionEvaluatedAuditBuilder client(Client client) {
        return set("client", client == null ? null : client.getClientId());
    }

    public PermissionEvaluatedAuditBuilder request(AuthorizationEngineRequest request) {
        return set("request", request);
    }

    public PermissionEvaluatedAuditBuilder response(AuthorizationEngineResponse response) {
        return set("response", response);
    }
}

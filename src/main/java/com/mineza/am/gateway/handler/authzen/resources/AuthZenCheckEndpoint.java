/*
 * Serves the access evaluation call: it reads and checks the JSON request body, hands it to the
 * domain's default authorization engine, audits the outcome and writes the decision back as JSON.
 * handle drives the flow. getAuthorizationEngineRequest turns the body into an engine request or
 * throws IllegalArgumentException, which handle answers with 400. buildResponseWithHeaders
 * prepares the success reply. The endpoint relies on an earlier handler having stored the
 * authenticated client under the "client" key, as ClientAuthHandler does.
 */
package com.mineza.am.gateway.handler.authzen.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.am.gateway.handler.authzen.builder.DecisionBuilder;
import com.mineza.am.gateway.handler.authzen.mapper.AccessEvaluationRequestMapper;
import com.mineza.am.gateway.handler.authzen.mapper.AccessEvaluationResponseMapper;
import com.mineza.am.gateway.handler.authzen.model.AccessEvaluationRequest;

import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineRequest;
import io.gravitee.am.gateway.handler.common.authorizationengine.AuthorizationEngineManager;
import io.gravitee.am.model.Domain;
import io.gravitee.am.model.oidc.Client;
import io.gravitee.am.service.AuditService;
import io.gravitee.am.service.reporter.builder.gateway.PermissionEvaluatedAuditBuilder;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.Json;
import io.vertx.rxjava3.core.http.HttpServerResponse;
import io.vertx.rxjava3.ext.web.RoutingContext;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthZenCheckEndpoint implements Handler<RoutingContext> {

    private static final Logger log = LoggerFactory.getLogger(AuthZenCheckEndpoint.class);

    /**
     * Pragma header name - Cache control header for HTTP/1.0 compatibility.
     */
    static final CharSequence PRAGMA_HEADER_NAME = "Pragma";

    /**
     * Enable clients to maintain an end-to-end identifier independent of message exchanges.
     * <br/>
     * When present in the request, the '<code>X-Request-ID</code>' header value is echoed back in the response.
     */
    public static final CharSequence REQUEST_ID_HEADER_NAME = "X-Request-ID";

    /**
     * Supplies the domain's default engine on each request; when there is none, handle answers
     * 503.
     */
    private final AuthorizationEngineManager authorizationEngineManager;
    private final AccessEvaluationRequestMapper requestMapper;
    private final AccessEvaluationResponseMapper responseMapper;

    /**
     * Checks the jakarta constraints on the parsed request, so a missing subject, resource or
     * action never reaches the mapper.
     */
    private final Validator validator;

    private final AuditService auditService;
    private final Domain domain;
    private final DecisionBuilder decisionBuilder;

    public AuthZenCheckEndpoint(AuthorizationEngineManager authorizationEngineManager,
                                AccessEvaluationRequestMapper requestMapper,
                                AccessEvaluationResponseMapper responseMapper,
                                Validator validator,
                                Domain domain,
                                AuditService auditService,
                                DecisionBuilder decisionBuilder) {
        this.authorizationEngineManager = authorizationEngineManager;
        this.requestMapper = requestMapper;
        this.responseMapper = responseMapper;
        this.validator = validator;
        this.auditService = auditService;
        this.domain = domain;
        this.decisionBuilder = decisionBuilder;
    }

    @Override
    public void handle(RoutingContext routingContext) {
        // Parsing and validation run before any engine lookup, so a bad body fails with 400 and is
        // never audited.
        AuthorizationEngineRequest authorizationEngineRequest;
        try {
            authorizationEngineRequest = getAuthorizationEngineRequest(routingContext);
        } catch (IllegalArgumentException e) {
            routingContext.fail(400, e);
            return;
        }

        // Stored by ClientAuthHandler after successful client authentication; here it is only used
        // to tag the audit entries.
        var client = routingContext.<Client>get("client");
        // Computed once, before evaluation, so the same id goes into both the audit entry and the
        // response body.
        String decisionId = decisionBuilder.determineDecisionId(routingContext);
        // An empty default engine becomes AuthorizationEngineNotFoundException, which lets the
        // error branch tell it apart from failures raised by the engine itself.
        authorizationEngineManager.getDefault()
                .switchIfEmpty(Single.error(() -> new AuthorizationEngineNotFoundException("Authorization engine not found for domain")))
                .flatMap(authorizationEngineProvider -> authorizationEngineProvider.check(authorizationEngineRequest))
                .subscribe(
                        response -> {
                            // Headers are set before auditing, but the body is written only after
                            // the audit call, and the status is 200 whatever the decision value
                            // is.
                            var httpServerResponse = buildResponseWithHeaders(routingContext);
                            auditService.report(PermissionEvaluatedAuditBuilder.builder(PermissionEvaluatedAuditBuilder.class)
                                    .decisionId(decisionId)
                                    .domain(domain)
                                    .client(client)
                                    .response(response)
                                    .request(authorizationEngineRequest)
                            );
                            httpServerResponse
                                    .setStatusCode(200)
                                    .end(Json.encode(this.responseMapper.toAccessEvaluationResponse(response, decisionId)));
                        },
                        throwable -> {
                            // A missing engine yields 503 and is not audited, since no evaluation
                            // took place. Every other error is audited with its throwable and
                            // passed to the router's failure handling without a fixed status.
                            if (throwable instanceof AuthorizationEngineNotFoundException) {
                                routingContext.fail(503, throwable);
                            } else {
                                auditService.report(PermissionEvaluatedAuditBuilder.builder(PermissionEvaluatedAuditBuilder.class)
                                        .decisionId(decisionId)
                                        .domain(domain)
                                        .client(client)
                                        .request(authorizationEngineRequest)
                                        .throwable(throwable));
                                routingContext.fail(throwable);
                            }
                        });
    }

    /**
     * An empty or blank body, unparsable JSON and constraint violations all surface as
     * IllegalArgumentException with a fixed message. The parser message and the violation set are
     * only logged and are not put into the exception.
     */
    private AuthorizationEngineRequest getAuthorizationEngineRequest(RoutingContext context) throws IllegalArgumentException {
        var body = context.body().asString();
        if (body != null && !body.isBlank()) {
            AccessEvaluationRequest accessEvaluationRequest;
            try {
                // Uses the shared static mapper with default settings, so a field that the records
                // do not declare makes parsing fail.
                accessEvaluationRequest = objectMapper.readValue(body, AccessEvaluationRequest.class);
            } catch (JsonProcessingException e) {
                log.warn("Unable to parse AuthZen access evaluation request: {}", e.getMessage());
                throw new IllegalArgumentException("Unable to parse AuthZen access evaluation request");
            }
            Set<ConstraintViolation<AccessEvaluationRequest>> violations = validator.validate(accessEvaluationRequest);
            if (!violations.isEmpty()) {
                log.warn("AuthZen access evaluation request validation failed: {}", violations);
                throw new IllegalArgumentException("Invalid AuthZen access evaluation request");
            }
            return requestMapper.toAuthorizationEngineRequest(accessEvaluationRequest);
        }
        throw new IllegalArgumentException("Request body is required");
    }

    private HttpServerResponse buildResponseWithHeaders(RoutingContext routingContext) {
        var response = routingContext.response()
                .putHeader(HttpHeaders.CACHE_CONTROL, "no-store")
                .putHeader(PRAGMA_HEADER_NAME, "no-cache")
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json");
        var requestId = routingContext.request() != null ? routingContext.request().getHeader(REQUEST_ID_HEADER_NAME) : null;
        if (requestId != null && !requestId.isBlank()) {
            response.putHeader(REQUEST_ID_HEADER_NAME, requestId);
        }
        return response;
    }

    /**
     * Marker type used only to route the missing-engine case to a 503.
     */
    static class AuthorizationEngineNotFoundException extends RuntimeException {
        public AuthorizationEngineNotFoundException(String msg) {
            super(msg);
        }
    }

    /**
     * Declared last but static, so it is initialized when the class loads, before any call to
     * handle can use it.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
}

package com.mineza.am.gateway.handler.authzen;

import com.mineza.am.gateway.handler.authzen.builder.DecisionBuilder;
import com.mineza.am.gateway.handler.authzen.mapper.AccessEvaluationRequestMapper;
import com.mineza.am.gateway.handler.authzen.mapper.AccessEvaluationResponseMapper;
import com.mineza.am.gateway.handler.authzen.resources.AuthZenCheckEndpoint;
import com.mineza.am.gateway.handler.authzen.resources.auth.handler.ClientAuthHandler;
import com.mineza.am.gateway.handler.authzen.route.RouterFactory;

import io.gravitee.am.gateway.handler.api.AbstractProtocolProvider;
import io.gravitee.am.gateway.handler.common.authorizationengine.AuthorizationEngineManager;
import io.gravitee.am.gateway.handler.common.client.ClientSyncService;
import io.gravitee.am.gateway.handler.common.protectedresource.ProtectedResourceSyncService;
import io.gravitee.am.gateway.handler.common.vertx.web.handler.ErrorHandler;
import io.gravitee.am.model.Domain;
import io.gravitee.am.service.AuditService;
import io.gravitee.am.service.impl.SecretService;
import io.vertx.core.Handler;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.ext.web.Router;
import io.vertx.rxjava3.ext.web.RoutingContext;
import io.vertx.rxjava3.ext.web.handler.CorsHandler;

import jakarta.validation.Validator;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * AuthZen Provider responsible for setting up AuthZen endpoints.
 * Implements the OpenID AuthZEN specification access evaluation API.
 *
 */
public class AuthZenProvider extends AbstractProtocolProvider {

    /**
     * Used only to create the AuthZen sub-router.
     */
    @Autowired
    private Vertx vertx;

    /**
     * Main gateway router that the AuthZen sub-router is mounted into.
     */
    @Autowired
    private Router router;

    @Autowired
    private CorsHandler corsHandler;

    /**
     * Passed to the check endpoint, which evaluates each access request.
     */
    @Autowired
    private AuthorizationEngineManager authorizationEngineManager;

    @Autowired
    private RouterFactory routerFactory;

    @Autowired
    private AccessEvaluationRequestMapper requestMapper;

    @Autowired
    private AccessEvaluationResponseMapper responseMapper;

    @Autowired
    private Validator validator;

    /**
     * This field and the domain, secret, audit and protected-resource fields below build the
     * client authentication handler; domain and auditService also go to the check endpoint.
     */
    @Autowired
    private ClientSyncService clientSyncService;

    @Autowired
    private Domain domain;

    @Autowired
    private SecretService secretService;

    @Autowired
    private AuditService auditService;

    @Autowired
    private ProtectedResourceSyncService protectedResourceSyncService;

    /**
     * Passed to the check endpoint so each evaluation gets a decision ID.
     */
    @Autowired
    private DecisionBuilder decisionBuilder;

    @Override
    protected void doStart() throws Exception {
        // Runs the base provider's start logic before any AuthZen route is added.
        super.doStart();

        // Setup AuthZen routes
        Router authZenRouter = routerFactory.createRouter(vertx);

        // OAuth2 client authentication handler
        Handler<RoutingContext> authHandler = ClientAuthHandler.create(
                clientSyncService,
                domain,
                secretService,
                auditService,
                protectedResourceSyncService
        );

        // Access evaluation endpoint: POST /access/v1/evaluation
        authZenRouter.post("/v1/evaluation")
                .handler(authHandler)
                .handler(new AuthZenCheckEndpoint(
                        authorizationEngineManager,
                        requestMapper,
                        responseMapper,
                        validator,
                        domain,
                        auditService,
                        decisionBuilder
                ));

        // Requests under the prefix pass through the CORS handler before the sub-router. Failures
        // raised by handlers in the sub-router, such as the authentication handler, are handled by
        // the ErrorHandler attached to this route.
        router.route(path() + "/*")
                .failureHandler(new ErrorHandler())
                .handler(corsHandler)
                .subRouter(authZenRouter);
    }

    /**
     * Mount prefix for every AuthZen route; changing it moves the endpoint, e.g. "/access" gives
     * "/access/v1/evaluation".
     */
    public String path() {
        return "/access";
    }

    // Package-private setters let the fields be set without Spring injection; every field must be
    // set before doStart, or it fails on a null.
    void setVertx(Vertx vertx) { this.vertx = vertx; }
    void setRouter(Router router) { this.router = router; }
    void setCorsHandler(CorsHandler corsHandler) { this.corsHandler = corsHandler; }
    void setAuthorizationEngineManager(AuthorizationEngineManager authorizationEngineManager) { this.authorizationEngineManager = authorizationEngineManager; }
    void setRouterFactory(RouterFactory routerFactory) { this.routerFactory = routerFactory; }
    void setRequestMapper(AccessEvaluationRequestMapper requestMapper) { this.requestMapper = requestMapper; }
    void setResponseMapper(AccessEvaluationResponseMapper responseMapper) { this.responseMapper = responseMapper; }
    void setValidator(Validator validator) { this.validator = validator; }
    void setClientSyncService(ClientSyncService clientSyncService) { this.clientSyncService = clientSyncService; }
    void setDomain(Domain domain) { this.domain = domain; }
    void setSecretService(SecretService secretService) { this.secretService = secretService; }
    void setAuditService(AuditService auditService) { this.auditService = auditService; }
    void setProtectedResourceSyncService(ProtectedResourceSyncService protectedResourceSyncService) { this.protectedResourceSyncService = protectedResourceSyncService; }
    void setDecisionBuilder(DecisionBuilder decisionBuilder) { this.decisionBuilder = decisionBuilder; }
}

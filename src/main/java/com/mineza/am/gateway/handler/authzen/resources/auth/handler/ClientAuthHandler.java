/*
 * Authenticates the calling client before later handlers run. It reads a client id from a Basic
 * Authorization header or from the client_id parameter, looks the id up as a client or else as a
 * protected resource, then lets ClientBasicAuthProvider verify the credentials. Each step reports
 * back through a callback carrying a Vert.x AsyncResult, so in handle the result of resolveClient
 * feeds authenticateClient. Each outcome, failure or success, is audited. On success the client is
 * stored under the "client" key and the route continues; any failure stops it through
 * routingContext.fail.
 */
package com.mineza.am.gateway.handler.authzen.resources.auth.handler;

import com.mineza.am.gateway.handler.authzen.exception.InvalidClientException;
import com.mineza.am.gateway.handler.authzen.resources.auth.provider.ClientBasicAuthProvider;

import io.gravitee.am.common.web.UriBuilder;
import io.gravitee.am.gateway.handler.common.client.ClientSyncService;
import io.gravitee.am.gateway.handler.common.protectedresource.ProtectedResourceSyncService;
import io.gravitee.am.model.Domain;
import io.gravitee.am.model.Reference;
import io.gravitee.am.model.oidc.Client;
import io.gravitee.am.service.AuditService;
import io.gravitee.am.service.impl.SecretService;
import io.gravitee.am.service.reporter.builder.AuditBuilder;
import io.gravitee.am.service.reporter.builder.ClientAuthAuditBuilder;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.rxjava3.core.http.HttpServerRequest;
import io.vertx.rxjava3.ext.web.RoutingContext;

import java.util.Base64;

/**
 * AuthZen Client Authentication Handler.
 * <br/>
 * Handles authentication for the registered OAuth2 client and reports authentication results to AuditService.
 */
public class ClientAuthHandler implements Handler<RoutingContext> {

    /**
     * Used when no id is parsed or when the id matches neither a client nor a protected resource.
     */
    public static final String GENERIC_ERROR_MESSAGE = "Client authentication failed due to unknown clientId, expired or invalid client secret";

    /**
     * Used when credentials are missing, use a scheme other than Basic or cannot be decoded, or
     * when the provider cannot handle the client.
     */
    private static final String INVALID_CLIENT_MESSAGE = "Invalid client: missing or unsupported authentication method";

    private final ClientSyncService clientSyncService;
    private final ClientBasicAuthProvider authProvider;
    private final Domain domain;
    private final AuditService auditService;
    private final ProtectedResourceSyncService protectedResourceSyncService;

    /**
     * Private, so create is the only way to build the handler and the Basic provider is always
     * built from the secret service.
     */
    private ClientAuthHandler(ClientSyncService clientSyncService,
                              ClientBasicAuthProvider authProvider,
                              Domain domain,
                              AuditService auditService,
                              ProtectedResourceSyncService protectedResourceSyncService) {
        this.clientSyncService = clientSyncService;
        this.authProvider = authProvider;
        this.domain = domain;
        this.auditService = auditService;
        this.protectedResourceSyncService = protectedResourceSyncService;
    }

    public static Handler<RoutingContext> create(ClientSyncService clientSyncService,
                                                 Domain domain,
                                                 SecretService appSecretService,
                                                 AuditService auditService,
                                                 ProtectedResourceSyncService protectedResourceSyncService) {
        var authProvider = new ClientBasicAuthProvider(appSecretService);
        return new ClientAuthHandler(clientSyncService, authProvider, domain, auditService, protectedResourceSyncService);
    }

    @Override
    public void handle(RoutingContext routingContext) {
        var request = routingContext.request();

        // A lookup failure is audited with the domain reference but no client actor, since no
        // client is known yet.
        resolveClient(request, ar -> {
            if (ar.failed()) {
                var failure = ar.cause();
                auditService.report(AuditBuilder.builder(ClientAuthAuditBuilder.class)
                        .reference(Reference.domain(domain.getId()))
                        .ipAddress(routingContext)
                        .userAgent(routingContext)
                        .throwable(failure)
                );
                routingContext.fail(failure);
                return;
            }

            var client = ar.result();
            authenticateClient(client, routingContext, authResult -> {
                if (authResult.failed()) {
                    var failure = authResult.cause();
                    // An InvalidClientException may carry a challenge value; it is copied to
                    // WWW-Authenticate before the route fails, so the failure response can include
                    // it.
                    if (failure instanceof InvalidClientException invalidClientException && invalidClientException.getAuthenticateHeader() != null) {
                        routingContext.response().putHeader("WWW-Authenticate", invalidClientException.getAuthenticateHeader());
                    }
                    auditService.report(AuditBuilder.builder(ClientAuthAuditBuilder.class)
                            .reference(Reference.domain(domain.getId()))
                            .clientActor(client)
                            .ipAddress(routingContext)
                            .userAgent(routingContext)
                            .throwable(failure)
                    );
                    routingContext.fail(authResult.cause());
                    return;
                }

                var authenticatedClient = authResult.result();
                // The success audit names the authenticated client. The client stored next is the
                // one AuthZenCheckEndpoint later reads for its own audit entries.
                auditService.report(AuditBuilder.builder(ClientAuthAuditBuilder.class)
                        .clientActor(authenticatedClient)
                        .ipAddress(routingContext)
                        .userAgent(routingContext));
                // Must be stored before next(), because the downstream handlers read it
                // synchronously from the context.
                routingContext.put("client", authenticatedClient);
                routingContext.next();
            });
        });
    }

    private void authenticateClient(Client client, RoutingContext context,
                                    Handler<AsyncResult<Client>> handler) {
        // Only the Basic provider is consulted. When it declines this client and request, the call
        // fails with INVALID_CLIENT_MESSAGE without checking any secret.
        if (authProvider.canHandle(client, context)) {
            authProvider.handle(client, context, handler);
            return;
        }
        handler.handle(Future.failedFuture(new InvalidClientException(INVALID_CLIENT_MESSAGE)));
    }

    /**
     * Resolves the OAuth2 client from the incoming request by extracting clientId
     * and using ClientSyncService to lookup the corresponding client, falling back to
     * ProtectedResourceSyncService when no client is found.
     *
     * @param request the HTTP request containing client credentials
     * @param handler the handler to receive the resolved client or error
     */
    private void resolveClient(HttpServerRequest request, Handler<AsyncResult<Client>> handler) {
        parseClientId(request, ar -> {
            if (ar.failed()) {
                handler.handle(Future.failedFuture(ar.cause()));
                return;
            }

            var clientId = ar.result();
            // A null id gets the generic message instead of a lookup with null.
            if (clientId == null) {
                handler.handle(Future.failedFuture(new InvalidClientException(GENERIC_ERROR_MESSAGE)));
                return;
            }

            // The id is URL-decoded before both lookups, so "my%20app" is searched as "my app". A
            // protected resource counts only when no client matches, and if neither matches the
            // completion callback fails with the generic message. Lookup errors pass through
            // unchanged.
            clientSyncService.findByClientId(UriBuilder.decodeURIComponent(clientId))
                    .switchIfEmpty(protectedResourceSyncService.findByClientId(UriBuilder.decodeURIComponent(clientId)))
                    .subscribe(
                            client -> handler.handle(Future.succeededFuture(client)),
                            throwable -> handler.handle(Future.failedFuture(throwable)),
                            () -> handler.handle(Future.failedFuture(new InvalidClientException(GENERIC_ERROR_MESSAGE)))
                    );
        });
    }

    /**
     * Attempts to retrieve the clientId from the HTTP request.
     * It first checks the Authorization header (Basic Auth) and falls back to client_id request parameter.
     * <p>
     * Only Basic credentials in the Authorization header are supported for client authentication.
     * Any other authentication scheme will be rejected with an InvalidClientException.
     *
     * @param request the HTTP request containing the client credentials
     * @param handler the handler to receive the extracted clientId
     */
    private void parseClientId(HttpServerRequest request, Handler<AsyncResult<String>> handler) {
        try {
            var authorization = request.headers().get("Authorization");

            // A present header takes precedence, so client_id is ignored even when the header is
            // rejected.
            if (authorization != null) {
                int idx = authorization.indexOf(' ');
                // idx <= 0 rejects a header with no space or one that starts with a space. The
                // scheme match ignores case, so "basic" is accepted.
                if (idx <= 0 || !"Basic".equalsIgnoreCase(authorization.substring(0, idx))) {
                    handler.handle(Future.failedFuture(new InvalidClientException(INVALID_CLIENT_MESSAGE)));
                    return;
                }
                // Everything after the first space is Base64-decoded, and invalid Base64 throws
                // IllegalArgumentException, which the catch below turns into
                // INVALID_CLIENT_MESSAGE. For decoded "app:s3cret" the id is "app"; with no colon,
                // the whole text, for example "app", is the id. The secret is not used here; the
                // provider checks it using the routing context.
                final String basicAuthDecoded = new String(Base64.getDecoder().decode(authorization.substring(idx + 1)));
                final int colonIdx = basicAuthDecoded.indexOf(":");
                final String clientId = colonIdx != -1 ? basicAuthDecoded.substring(0, colonIdx) : basicAuthDecoded;
                handler.handle(Future.succeededFuture(clientId));
                return;
            }

            // Reached only when no Authorization header was sent.
            final String paramClientId = request.getParam("client_id");
            if (paramClientId != null) {
                handler.handle(Future.succeededFuture(paramClientId));
                return;
            }

            // Neither a header nor a client_id parameter was supplied.
            handler.handle(Future.failedFuture(new InvalidClientException(INVALID_CLIENT_MESSAGE)));
        } catch (RuntimeException e) {
            // Catch any unexpected errors (Base64 decode, string operations, etc.)
            handler.handle(Future.failedFuture(new InvalidClientException(INVALID_CLIENT_MESSAGE)));
        }
    }
}

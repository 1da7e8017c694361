package com.mineza.am.gateway.handler.authzen.resources.auth.provider;

import com.mineza.am.gateway.handler.authzen.exception.InvalidClientException;
import com.mineza.am.gateway.handler.authzen.resources.auth.handler.ClientAuthHandler;

import io.gravitee.am.common.web.UriBuilder;
import io.gravitee.am.model.oidc.Client;
import io.gravitee.am.service.impl.SecretService;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.rxjava3.ext.web.RoutingContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Authenticates an OAuth2 client with the secret of its HTTP Basic credentials.
 */
public class ClientBasicAuthProvider {

    private static final String BASIC_SCHEME = "Basic";
    private static final String CHALLENGE = "Basic realm=\"authzen\"";

    private final SecretService secretService;

    public ClientBasicAuthProvider(SecretService secretService) {
        this.secretService = secretService;
    }

    /**
     * The scheme is matched case-insensitively, as ClientAuthHandler parses it.
     */
    public boolean canHandle(Client client, RoutingContext context) {
        String authorization = context.request().getHeader("Authorization");
        // The length covers the space after the scheme, so a bare "Basic" or a word such as
        // "Basicx" is not taken, while "basic abc" is.
        return authorization != null
                && authorization.regionMatches(true, 0, BASIC_SCHEME + " ", 0, BASIC_SCHEME.length() + 1);
    }

    /**
     * The secret is what follows the first colon, URL-decoded as the handler decodes the client
     * id. Every failure carries the Basic challenge, so that the caller is told how to retry.
     */
    public void handle(Client client, RoutingContext context, Handler<AsyncResult<Client>> handler) {
        String secret;
        try {
            String authorization = context.request().getHeader("Authorization");
            // A missing header or a body that is not Base64, such as "!!!", throws here and is
            // answered below as an invalid client.
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(BASIC_SCHEME.length() + 1)), StandardCharsets.UTF_8);
            int colonIdx = credentials.indexOf(':');
            // Without a colon the secret is null. Only the secret is read; the client id part of
            // the credentials is not compared here.
            secret = colonIdx == -1 ? null : UriBuilder.decodeURIComponent(credentials.substring(colonIdx + 1));
        } catch (RuntimeException e) {
            // This is the same message as for a wrong secret, so the answer never tells a
            // malformed header from a bad secret. The cause is kept.
            handler.handle(Future.failedFuture(new InvalidClientException(ClientAuthHandler.GENERIC_ERROR_MESSAGE, e, CHALLENGE)));
            return;
        }
        if (secretService.checkSecret(client, secret)) {
            handler.handle(Future.succeededFuture(client));
        } else {
            handler.handle(Future.failedFuture(new InvalidClientException(ClientAuthHandler.GENERIC_ERROR_MESSAGE, CHALLENGE)));
        }
    }
}

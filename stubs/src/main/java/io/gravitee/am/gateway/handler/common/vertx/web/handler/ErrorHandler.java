package io.gravitee.am.gateway.handler.common.vertx.web.handler;

import io.gravitee.am.common.exception.oauth2.OAuth2Exception;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.ext.web.RoutingContext;

/**
 * Stand-in for the host gateway's failure handler: it answers a failed request with a JSON body
 * that holds the error's message and HTTP status.
 */
public class ErrorHandler implements Handler<RoutingContext> {

    /**
     * An OAuth2 error carries its own status; otherwise the status the context failed with is
     * used, and 500 when there is none.
     */
    @Override
    public void handle(RoutingContext context) {
        var response = context.response();
        if (response.ended()) {
            return;
        }
        Throwable failure = context.failure();
        int status = failure instanceof OAuth2Exception oAuth2Exception ? oAuth2Exception.getHttpStatusCode()
                : context.statusCode() != -1 ? context.statusCode() : 500;
        String message = failure != null && failure.getMessage() != null ? failure.getMessage()
                : HttpResponseStatus.valueOf(status).reasonPhrase();
        response.setStatusCode(status)
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json")
                .end(new JsonObject().put("message", message).put("http_status", status).encode());
    }
}

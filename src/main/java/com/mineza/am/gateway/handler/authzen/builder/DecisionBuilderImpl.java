package com.mineza.am.gateway.handler.authzen.builder;

import com.mineza.am.gateway.handler.authzen.resources.AuthZenCheckEndpoint;

import io.vertx.rxjava3.core.http.HttpServerResponse;
import io.vertx.rxjava3.ext.web.RoutingContext;

import java.util.UUID;

/**
 * Implementation of {@link DecisionBuilder} which handles the decision ID
 * generation, retrieval, and response propagation.
 *
 */
public class DecisionBuilderImpl implements DecisionBuilder {

    @Override
    public String determineDecisionId(RoutingContext routingContext) {
        final CharSequence header = AuthZenCheckEndpoint.REQUEST_ID_HEADER_NAME;
        // A fresh UUID is generated on every call, even when it ends up replaced by the caller's
        // header.
        String decisionId = UUID.randomUUID().toString();
        final HttpServerResponse response = routingContext.response();
        // Without a writable response the generated id is returned but never sent back, and any
        // request header is ignored.
        if (response == null || response.headers() == null) {
            return decisionId;
        }
        // reuse the request id when the caller already sent one
        final String existing = routingContext.request().headers().get(header);
        // A caller-supplied id is reused as is and not echoed back; only a generated id is added
        // to the response headers.
        if (existing != null) {
            decisionId = existing;
        } else {
            response.putHeader(header, decisionId);
        }
        return decisionId;
    }
}

package com.mineza.am.gateway.handler.authzen.route;

import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.ext.web.Router;
import io.vertx.rxjava3.ext.web.handler.BodyHandler;

/**
 * Creates the AuthZen sub-router.
 */
public class RouterFactory {

    /**
     * Every route first reads the request body, since the endpoints parse it and nothing else on
     * the way reads it.
     */
    public Router createRouter(Vertx vertx) {
        Router router = Router.router(vertx);
        // This is added before any other route, so it runs ahead of every route mounted later on
        // this router.
        router.route().handler(BodyHandler.create());
        return router;
    }
}

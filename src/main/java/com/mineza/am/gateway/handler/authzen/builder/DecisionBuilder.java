package com.mineza.am.gateway.handler.authzen.builder;

import io.vertx.rxjava3.ext.web.RoutingContext;

/**
 * Builder for determining and setting a decision identifier for authorization evaluation.
 *
 * <p>This interface defines the contract for generating or extracting a {@code decisionId}
 * from a given {@link RoutingContext}, typically for logging, tracing, or correlation purposes.
 *
 */
public interface DecisionBuilder {

    /**
     * Determines the decision identifier for the given {@link RoutingContext}.
     *
     * <ul>
     *   <li>Checks for an existing decision ID in the request headers.</li>
     *   <li>If absent, generates a new unique identifier (UUID)</li>
     *   <li>Adds a newly generated decision ID to the response headers</li>
     * </ul>
     *
     * @param context the current HTTP routing context
     * @return the determined or generated decision ID
     */
    String determineDecisionId(RoutingContext context);

}

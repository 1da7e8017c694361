package io.gravitee.am.authorizationengine.api.model;

import java.util.Map;

/**
 * Stand-in for the host gateway's authorization engine response: the decision and the engine's
 * own context.
 */
public record AuthorizationEngineResponse(boolean decision, Map<String, Object> context) {}

package io.gravitee.am.authorizationengine.api.model;

import java.util.Map;

/**
 * Stand-in for the host gateway's authorization engine request: who asks to do what on which
 * resource, in which context.
 */
public record AuthorizationEngineRequest(Subject subject, Resource resource, Action action, Context context) {

    public record Subject(String type, String id, Map<String, Object> properties) {}

    public record Resource(String type, String id, Map<String, Object> properties) {}

    public record Action(String name, Map<String, Object> properties) {}

    public record Context(Map<String, Object> content) {}
}

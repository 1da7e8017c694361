/*
 * Converts an AuthZen access evaluation request into the authorization engine's request by mapping
 * the subject, resource, action and context separately. Each part that is null in the source stays
 * null in the result. Every non-null property map is copied into a new HashMap, so the engine
 * request does not share map instances with the source request.
 */
package com.mineza.am.gateway.handler.authzen.mapper;

import com.mineza.am.gateway.handler.authzen.model.AccessEvaluationRequest;

import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of AccessEvaluationRequestMapper.
 *
 */
public class AccessEvaluationRequestMapperImpl implements AccessEvaluationRequestMapper {

    @Override
    public AuthorizationEngineRequest toAuthorizationEngineRequest(AccessEvaluationRequest accessEvaluationRequest) {
        // Only a null request as a whole is rejected. A request whose parts are all null still
        // maps to an engine request with four null parts.
        if (accessEvaluationRequest == null) {
            throw new IllegalArgumentException("AccessEvaluationRequest cannot be null");
        }

        AuthorizationEngineRequest.Subject subject = mapSubject(accessEvaluationRequest.subject());
        AuthorizationEngineRequest.Resource resource = mapResource(accessEvaluationRequest.resource());
        AuthorizationEngineRequest.Action action = mapAction(accessEvaluationRequest.action());
        AuthorizationEngineRequest.Context context = mapContext(accessEvaluationRequest.context());

        return new AuthorizationEngineRequest(subject, resource, action, context);
    }

    /**
     * Keeps type and id as given. Only the property map is copied.
     */
    private AuthorizationEngineRequest.Subject mapSubject(AccessEvaluationRequest.Subject sourceSubject) {
        if (sourceSubject == null) {
            return null;
        }

        return new AuthorizationEngineRequest.Subject(
                sourceSubject.type(),
                sourceSubject.id(),
                mapProperties(sourceSubject.properties())
        );
    }

    private AuthorizationEngineRequest.Resource mapResource(AccessEvaluationRequest.Resource sourceResource) {
        if (sourceResource == null) {
            return null;
        }

        return new AuthorizationEngineRequest.Resource(
                sourceResource.type(),
                sourceResource.id(),
                mapProperties(sourceResource.properties())
        );
    }

    /**
     * Actions carry a name instead of a type and id.
     */
    private AuthorizationEngineRequest.Action mapAction(AccessEvaluationRequest.Action sourceAction) {
        if (sourceAction == null) {
            return null;
        }

        return new AuthorizationEngineRequest.Action(
                sourceAction.name(),
                mapProperties(sourceAction.properties())
        );
    }

    /**
     * The AuthZen context is a plain map. Its copy becomes the engine's Context object.
     */
    private AuthorizationEngineRequest.Context mapContext(Map<String, Object> sourceContext) {
        if (sourceContext == null) {
            return null;
        }

        return new AuthorizationEngineRequest.Context(mapProperties(sourceContext));
    }

    /**
     * Shallow copy: with {"role": "admin", "tags": list} the new map holds the same list instance,
     * so nested values stay shared with the source.
     */
    private HashMap<String, Object> mapProperties(Map<String, Object> properties) {
        return properties == null ? null : new HashMap<>(properties);
    }
}

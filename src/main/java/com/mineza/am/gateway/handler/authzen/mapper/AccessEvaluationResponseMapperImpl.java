/*
 * Builds the AuthZen response from the engine's decision and context and puts the decision ID into
 * the context. The engine response's own context map is never modified.
 */
package com.mineza.am.gateway.handler.authzen.mapper;

import com.google.common.base.Strings;
import com.mineza.am.gateway.handler.authzen.model.AccessEvaluationResponse;

import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of AccessEvaluationResponseMapper.
 *
 */
public class AccessEvaluationResponseMapperImpl implements AccessEvaluationResponseMapper {

    @Override
    public AccessEvaluationResponse toAccessEvaluationResponse(AuthorizationEngineResponse authorizationEngineResponse, final String decisionId) {
        if (authorizationEngineResponse == null) {
            throw new IllegalArgumentException("AuthorizationEngineResponse cannot be null");
        }

        // Copies the context so the decisionId entry added below lands only in the copy.
        Map<String, Object> context = authorizationEngineResponse.context() == null ? null : new HashMap<>(authorizationEngineResponse.context());
        // If decisionId is null or empty, the context stays as copied and may be null. Otherwise a
        // null context becomes {"decisionId": id}, and an existing "decisionId" key from the
        // engine is overwritten.
        if (!Strings.isNullOrEmpty(decisionId)) {
            if (context == null) {
                context = new HashMap<>();
            }
            context.put("decisionId", decisionId);
        }

        return new AccessEvaluationResponse(
                authorizationEngineResponse.decision(),
                context
        );
    }
}

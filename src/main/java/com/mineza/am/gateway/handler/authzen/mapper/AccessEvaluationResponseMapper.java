package com.mineza.am.gateway.handler.authzen.mapper;

import com.mineza.am.gateway.handler.authzen.model.AccessEvaluationResponse;

import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineResponse;

/**
 * Mapper for converting AuthorizationEngineResponse to AuthZen AccessEvaluationResponse.
 *
 */
public interface AccessEvaluationResponseMapper {

    /**
     * Convert AuthorizationEngineResponse to AuthZen AccessEvaluationResponse.
     *
     * @param authorizationEngineResponse the engine response
     * @param decisionId the decision identifier added to the response context, if not empty
     * @return the AuthZen response
     */
    AccessEvaluationResponse toAccessEvaluationResponse(AuthorizationEngineResponse authorizationEngineResponse, final String decisionId);
}

package com.mineza.am.gateway.handler.authzen.mapper;

import com.mineza.am.gateway.handler.authzen.model.AccessEvaluationRequest;

import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineRequest;

/**
 * Mapper for converting AuthZen AccessEvaluationRequest to AuthorizationEngineRequest.
 *
 */
public interface AccessEvaluationRequestMapper {

    /**
     * Convert AuthZen AccessEvaluationRequest to AuthorizationEngineRequest.
     *
     * @param accessEvaluationRequest the AuthZen request
     * @return the AuthorizationEngineRequest
     * @throws IllegalArgumentException if the request is null
     */
    AuthorizationEngineRequest toAuthorizationEngineRequest(AccessEvaluationRequest accessEvaluationRequest);
}

package com.mineza.am.gateway.handler.authzen.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * AuthZen Access Evaluation API response.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AccessEvaluationResponse(
        boolean decision,
        Map<String, Object> context
) {}

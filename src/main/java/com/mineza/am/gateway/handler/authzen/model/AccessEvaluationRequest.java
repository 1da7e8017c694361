/*
 * Defines the JSON body of an access evaluation call: a subject, a resource and an action, each
 * required, plus an optional free-form context map. Jackson binds the body into these records, and
 * Bean Validation, cascading through @Valid, checks that the three parts are present and that
 * their strings are not blank. Null fields are left out when the records are written back as JSON.
 */
package com.mineza.am.gateway.handler.authzen.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

/**
 * AuthZen Access Evaluation API request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AccessEvaluationRequest(
        @JsonProperty(required = true) @NotNull @Valid Subject subject,
        @JsonProperty(required = true) @NotNull @Valid Resource resource,
        @JsonProperty(required = true) @NotNull @Valid Action action,
        Map<String, Object> context
) {

    /**
     * Type and id must be non-blank, while properties may be null or any JSON object.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Subject(
            @JsonProperty(required = true) @NotBlank String type,
            @JsonProperty(required = true) @NotBlank String id,
            Map<String, Object> properties
    ) {}

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Resource(
            @JsonProperty(required = true) @NotBlank String type,
            @JsonProperty(required = true) @NotBlank String id,
            Map<String, Object> properties
    ) {}

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Action(
            @JsonProperty(required = true) @NotBlank String name,
            Map<String, Object> properties
    ) {}
}

/*
 * Declares as Spring beans the router factory, the request and response mappers, the decision
 * builder and a Bean Validation validator; each bean method takes no arguments and builds a new
 * instance.
 */
package com.mineza.am.gateway.handler.authzen.spring;

import com.mineza.am.gateway.handler.authzen.builder.DecisionBuilder;
import com.mineza.am.gateway.handler.authzen.builder.DecisionBuilderImpl;
import com.mineza.am.gateway.handler.authzen.mapper.AccessEvaluationRequestMapper;
import com.mineza.am.gateway.handler.authzen.mapper.AccessEvaluationRequestMapperImpl;
import com.mineza.am.gateway.handler.authzen.mapper.AccessEvaluationResponseMapper;
import com.mineza.am.gateway.handler.authzen.mapper.AccessEvaluationResponseMapperImpl;
import com.mineza.am.gateway.handler.authzen.route.RouterFactory;

import jakarta.validation.Validation;
import jakarta.validation.Validator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the AuthZen handler: the beans that AuthZenProvider needs and the host
 * does not hand in.
 */
@Configuration
public class AuthZenConfiguration {

    /**
     * The router it creates reads the body of every request before any other handler runs on it.
     */
    @Bean
    public RouterFactory routerFactory() {
        return new RouterFactory();
    }

    @Bean
    public AccessEvaluationRequestMapper accessEvaluationRequestMapper() {
        return new AccessEvaluationRequestMapperImpl();
    }

    /**
     * The mappers test shows this mapper putting a non-empty decision id into the context in place
     * of the engine's.
     */
    @Bean
    public AccessEvaluationResponseMapper accessEvaluationResponseMapper() {
        return new AccessEvaluationResponseMapperImpl();
    }

    @Bean
    public DecisionBuilder decisionBuilder() {
        return new DecisionBuilderImpl();
    }

    /**
     * buildDefaultValidatorFactory needs a Bean Validation provider on the classpath and throws
     * when it finds none, so context refresh fails without one.
     */
    @Bean
    public Validator validator() {
        return Validation.buildDefaultValidatorFactory().getValidator();
    }
}

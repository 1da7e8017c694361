package com.mineza.am.gateway.handler.authzen;

import com.mineza.am.gateway.handler.authzen.spring.AuthZenConfiguration;

import io.gravitee.am.gateway.handler.api.Protocol;

/**
 * AuthZen (OpenID AuthZEN) protocol implementation.
 * Provides access evaluation API for policy decisions.
 *
 */
public class AuthZenProtocol extends Protocol<AuthZenConfiguration, AuthZenProvider> {

    /**
     * The protocol framework loads this class as the Spring configuration for the AuthZen handler.
     */
    @Override
    public Class<AuthZenConfiguration> configuration() {
        return AuthZenConfiguration.class;
    }

    /**
     * The provider class is instantiated by the framework to mount the AuthZen routes.
     */
    @Override
    public Class<AuthZenProvider> provider() {
        return AuthZenProvider.class;
    }
}

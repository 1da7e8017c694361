package io.gravitee.am.gateway.handler.api;

/**
 * Stand-in for the host gateway's protocol type: it names the Spring configuration that a plug-in
 * brings and the provider class that the host creates and starts from it.
 */
public abstract class Protocol<C, P extends AbstractProtocolProvider> {

    public abstract Class<C> configuration();

    public abstract Class<P> provider();
}

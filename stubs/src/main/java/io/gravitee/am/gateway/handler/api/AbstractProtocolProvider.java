package io.gravitee.am.gateway.handler.api;

/**
 * Stand-in for the host gateway's protocol provider base: the host calls {@link #start()} once the
 * provider is autowired, and the plug-in mounts its routes in {@link #doStart()}.
 */
public abstract class AbstractProtocolProvider {

    public void start() throws Exception {
        doStart();
    }

    /**
     * Empty here, so that providers can call it first as they would on the host's lifecycle.
     */
    protected void doStart() throws Exception {
    }
}

package io.gravitee.am.model.oidc;

/**
 * Stand-in for the host gateway's OAuth2 client: its id and the secret it authenticates with.
 */
public class Client {

    private final String clientId;
    private final String clientSecret;

    public Client(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}

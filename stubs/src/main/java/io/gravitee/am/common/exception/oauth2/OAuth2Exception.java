package io.gravitee.am.common.exception.oauth2;

/**
 * Stand-in for the host gateway's OAuth2 error: each kind names its OAuth2 error code and the HTTP
 * status that it is answered with.
 */
public abstract class OAuth2Exception extends RuntimeException {

    protected OAuth2Exception() {
    }

    protected OAuth2Exception(String message) {
        super(message);
    }

    protected OAuth2Exception(String message, Throwable cause) {
        super(message, cause);
    }

    public abstract String getOAuth2ErrorCode();

    public abstract int getHttpStatusCode();
}

package io.gravitee.am.service.impl;

import io.gravitee.am.model.oidc.Client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for the host gateway's client secret service: it checks a presented secret against the
 * client's own.
 */
public class SecretService {

    /**
     * The comparison takes the same time wherever the secrets differ, so timing tells nothing.
     */
    public boolean checkSecret(Client client, String presentedSecret) {
        return presentedSecret != null && client.getClientSecret() != null
                && MessageDigest.isEqual(presentedSecret.getBytes(StandardCharsets.UTF_8),
                        client.getClientSecret().getBytes(StandardCharsets.UTF_8));
    }
}

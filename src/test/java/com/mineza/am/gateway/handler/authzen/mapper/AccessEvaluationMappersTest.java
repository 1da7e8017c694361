/*
 * Calls both mapper implementations directly. The request mapper must keep null parts null and
 * copy property maps; the response mapper must put a non-empty decision id into the engine's
 * context.
 */
package com.mineza.am.gateway.handler.authzen.mapper;

import com.mineza.am.gateway.handler.authzen.model.AccessEvaluationRequest;

import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineResponse;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The conversions between AuthZen messages and the authorization engine's.
 */
class AccessEvaluationMappersTest {

    @Test
    void requestMapperPassesNullPartsOnAndCopiesProperties() {
        Map<String, Object> properties = new HashMap<>(Map.of("department", "sales"));
        var request = new AccessEvaluationRequest(new AccessEvaluationRequest.Subject("user", "alice", properties), null, null, null);

        var mapped = new AccessEvaluationRequestMapperImpl().toAuthorizationEngineRequest(request);
        // Changing the source map after mapping must not reach the mapped subject, which shows the
        // properties were copied.
        properties.put("department", "finance");

        assertEquals("sales", mapped.subject().properties().get("department"));
        assertNull(mapped.resource());
        assertNull(mapped.action());
        assertNull(mapped.context());
    }

    @Test
    void responseMapperPutsOnlyANonEmptyDecisionIdIntoTheContext() {
        var mapper = new AccessEvaluationResponseMapperImpl();
        var engineResponse = new AuthorizationEngineResponse(true, Map.of("decisionId", "engine", "reason", "policy"));

        // The given id replaces the engine's own decisionId, and other entries such as reason are
        // kept.
        assertEquals(Map.of("decisionId", "id", "reason", "policy"), mapper.toAccessEvaluationResponse(engineResponse, "id").context());
        // An empty id leaves the engine's context unchanged.
        assertEquals(engineResponse.context(), mapper.toAccessEvaluationResponse(engineResponse, "").context());
        // A null engine context stays null, even with a null id.
        assertNull(mapper.toAccessEvaluationResponse(new AuthorizationEngineResponse(false, null), null).context());
    }
}

/*
 * Starts the gateway once from the shipped JSON config on a free port, then posts AuthZen
 * evaluation requests with Java's HTTP client and checks status codes, headers, bodies and the
 * audits the gateway reports. Audits go into a shared list. The engine the gateway uses is read
 * from a volatile field each time it asks for its default, so a test can swap it or set it to
 * null. Before each test, that field is reset to a wrapper that counts calls and delegates to the
 * engine built from the config's permissions.
 */
package com.mineza.am.gateway.handler.authzen;

import com.mineza.am.gateway.standin.StandInGateway;

import io.gravitee.am.authorizationengine.api.AuthorizationEngineProvider;
import io.gravitee.am.service.reporter.builder.AuditBuilder;
import io.gravitee.am.service.reporter.builder.ClientAuthAuditBuilder;
import io.gravitee.am.service.reporter.builder.gateway.PermissionEvaluatedAuditBuilder;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the plug-in over HTTP, loaded by the stand-in gateway from the shipped config.
 */
class AuthZenProtocolTest {

    /**
     * The tests expect the config's permissions to allow this request. Other bodies are built from
     * it by string replacement, such as alice swapped for bob to get a denial, or the action
     * dropped to get an invalid body.
     */
    private static final String ALICE_READS_REPORT = "{\"subject\":{\"type\":\"user\",\"id\":\"alice\"},"
            + "\"resource\":{\"type\":\"document\",\"id\":\"report\"},\"action\":{\"name\":\"read\"}}";

    private static final HttpClient http = HttpClient.newHttpClient();
    /**
     * The gateway adds audits on its own threads while the test thread reads them, so the list
     * must allow access from both.
     */
    private static final List<AuditBuilder<?>> audits = new CopyOnWriteArrayList<>();
    /**
     * Counts engine calls since the last reset. It lets a test prove that a rejected body never
     * reached the engine.
     */
    private static final AtomicInteger checks = new AtomicInteger();
    /**
     * Holds the engine built from the config's permissions, so that each wrapper set in reset can
     * delegate to it.
     */
    private static AuthorizationEngineProvider configuredEngine;
    /**
     * The engine manager handed to the gateway reads this field on the server's threads at each
     * request, while tests write it on the test thread. Null makes Maybe.fromCallable complete
     * empty, so the domain then has no engine.
     */
    private static volatile AuthorizationEngineProvider engine;
    private static URI evaluation;

    @BeforeAll
    static void startGateway() throws Exception {
        // Port 0 overrides the config's port, so the server binds a free port; actualPort then
        // gives the port it took.
        JsonObject config = new JsonObject(Files.readString(Path.of("stubs/gateway.json"))).put("port", 0);
        // Builds the default engine from the same config separately, so the wrappers can call it
        // without going through the gateway.
        configuredEngine = StandInGateway.engines(config).getDefault().blockingGet();
        int port = StandInGateway.start(config, audits::add, () -> Maybe.fromCallable(() -> engine)).actualPort();
        evaluation = URI.create("http://localhost:" + port + "/access/v1/evaluation");
    }

    @BeforeEach
    void reset() {
        // Clears what earlier tests left behind, so that lastAudit and the call count only see
        // this test's requests.
        audits.clear();
        checks.set(0);
        engine = request -> {
            checks.incrementAndGet();
            return configuredEngine.check(request);
        };
    }

    @Test
    void authenticatesClientWithBasicCredentials() throws Exception {
        // The right secret passes. A wrong one gets 401, a Basic challenge in WWW-Authenticate and
        // a client-auth audit whose status is FAILURE.
        assertEquals(200, post(ALICE_READS_REPORT, "Authorization", basic("app", "app-secret")).statusCode());

        var rejected = post(ALICE_READS_REPORT, "Authorization", basic("app", "wrong"));
        assertEquals(401, rejected.statusCode());
        assertTrue(rejected.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic "));
        // lastAudit returns the latest audit of the given class, so a success audit from the first
        // request does not hide this failure.
        assertEquals("FAILURE", lastAudit(ClientAuthAuditBuilder.class).status());
    }

    @Test
    void evaluatesAccessWithTheDefaultEngine() throws Exception {
        var response = post(ALICE_READS_REPORT, "Authorization", basic("app", "app-secret"));
        var body = new JsonObject(response.body());

        assertEquals(200, response.statusCode());
        assertTrue(body.getBoolean("decision"));
        // With no X-Request-ID sent, the gateway sets the header itself and uses the same value as
        // the decision id in the body's context.
        assertEquals(response.headers().firstValue("X-Request-ID").orElseThrow(), body.getJsonObject("context").getString("decisionId"));
        // The decision response must not be cached, so both the HTTP/1.1 and the HTTP/1.0 headers
        // are checked.
        assertEquals("no-store", response.headers().firstValue("Cache-Control").orElseThrow());
        assertEquals("no-cache", response.headers().firstValue("Pragma").orElseThrow());
        assertEquals("SUCCESS", lastAudit(PermissionEvaluatedAuditBuilder.class).status());

        // The config grants no permission to bob, so the engine answers a decision of false.
        var denied = post(ALICE_READS_REPORT.replace("alice", "bob"), "Authorization", basic("app", "app-secret"));
        assertFalse(new JsonObject(denied.body()).getBoolean("decision"));
    }

    @Test
    void resolvesClientsOnlyFromBasicCredentials() throws Exception {
        // A second id with its own secret is accepted as well.
        assertEquals(200, post(ALICE_READS_REPORT, "Authorization", basic("api", "api-secret")).statusCode());

        // Unknown id, non-Basic scheme, undecodable Base64 and a malformed percent escape in the
        // secret ("%zz" makes decodeURIComponent throw) must each end in 401.
        assertEquals(401, post(ALICE_READS_REPORT, "Authorization", basic("nobody", "app-secret")).statusCode());
        assertEquals(401, post(ALICE_READS_REPORT, "Authorization", "Bearer app-secret").statusCode());
        assertEquals(401, post(ALICE_READS_REPORT, "Authorization", "Basic !!!").statusCode());
        assertEquals(401, post(ALICE_READS_REPORT, "Authorization", basic("app", "%zz")).statusCode());

        // A client id sent only as a query parameter, with no Authorization header, is refused
        // with the message for an unsupported method.
        var byParameter = http.send(HttpRequest.newBuilder(URI.create(evaluation + "?client_id=app"))
                .POST(HttpRequest.BodyPublishers.ofString(ALICE_READS_REPORT)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, byParameter.statusCode());
        assertTrue(byParameter.body().contains("missing or unsupported authentication method"));
    }

    @Test
    void rejectsInvalidBodiesBeforeAskingTheEngine() throws Exception {
        // Empty, non-JSON, without action, with a blank subject id and with a null action. The
        // body is passed as the assertion message, so a failure names it.
        for (String body : List.of("", "not json", ALICE_READS_REPORT.replace(",\"action\":{\"name\":\"read\"}", ""),
                ALICE_READS_REPORT.replace("alice", " "),
                ALICE_READS_REPORT.replace("{\"name\":\"read\"}", "null"))) {
            assertEquals(400, post(body, "Authorization", basic("app", "app-secret")).statusCode(), body);
        }
        // Zero engine calls proves that validation rejects each body before evaluation starts.
        assertEquals(0, checks.get());
    }

    @Test
    void answersEngineAbsenceAndFailure() throws Exception {
        // With no default engine the gateway answers 503 and reports no evaluation audit.
        engine = null;
        assertEquals(503, post(ALICE_READS_REPORT, "Authorization", basic("app", "app-secret")).statusCode());
        assertTrue(audits.stream().noneMatch(PermissionEvaluatedAuditBuilder.class::isInstance));

        // An engine that errors gives 500, and the evaluation audit records the failure.
        engine = request -> Single.error(new IllegalStateException("engine down"));
        assertEquals(500, post(ALICE_READS_REPORT, "Authorization", basic("app", "app-secret")).statusCode());
        assertEquals("FAILURE", lastAudit(PermissionEvaluatedAuditBuilder.class).status());
    }

    @Test
    void reusesTheCallersRequestIdAsDecisionId() throws Exception {
        // A caller's X-Request-ID, here "abc", becomes the decision id and is echoed back in the
        // response header.
        var response = post(ALICE_READS_REPORT, "Authorization", basic("app", "app-secret"), "X-Request-ID", "abc");

        assertEquals("abc", new JsonObject(response.body()).getJsonObject("context").getString("decisionId"));
        assertEquals("abc", response.headers().firstValue("X-Request-ID").orElseThrow());
    }

    /**
     * Headers come as name, value pairs; HttpRequest.Builder.headers throws
     * IllegalArgumentException on an odd count.
     */
    private static HttpResponse<String> post(String body, String... headers) throws Exception {
        return http.send(HttpRequest.newBuilder(evaluation).headers(headers).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * For example, basic("app", "app-secret") encodes "app:app-secret". Nothing is percent-encoded
     * here, so "%zz" reaches the server as written.
     */
    private static String basic(String clientId, String secret) {
        return "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }

    private static AuditBuilder<?> lastAudit(Class<?> kind) {
        // reduce keeps the last match, and orElseThrow fails the test when no audit of that kind
        // was reported.
        return audits.stream().filter(kind::isInstance).reduce((first, second) -> second).orElseThrow();
    }
}

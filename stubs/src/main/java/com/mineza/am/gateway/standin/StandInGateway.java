package com.mineza.am.gateway.standin;

import com.mineza.am.gateway.handler.authzen.AuthZenProtocol;

import io.gravitee.am.authorizationengine.api.AuthorizationEngineProvider;
import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineRequest;
import io.gravitee.am.authorizationengine.api.model.AuthorizationEngineResponse;
import io.gravitee.am.gateway.handler.api.AbstractProtocolProvider;
import io.gravitee.am.gateway.handler.common.authorizationengine.AuthorizationEngineManager;
import io.gravitee.am.gateway.handler.common.client.ClientSyncService;
import io.gravitee.am.gateway.handler.common.protectedresource.ProtectedResourceSyncService;
import io.gravitee.am.model.Domain;
import io.gravitee.am.model.oidc.Client;
import io.gravitee.am.service.AuditService;
import io.gravitee.am.service.impl.SecretService;
import io.gravitee.am.service.reporter.builder.AuditBuilder;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.http.HttpServer;
import io.vertx.rxjava3.ext.web.Router;
import io.vertx.rxjava3.ext.web.handler.CorsHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Stand-in for the host gateway: it creates the beans that the host hands to a protocol plug-in,
 * from a JSON config, loads the AuthZen plug-in through AuthZenProtocol, starts its provider and
 * serves the domain's router over HTTP.
 */
public final class StandInGateway {

    private static final Logger log = LoggerFactory.getLogger(StandInGateway.class);

    private StandInGateway() {
    }

    public static void main(String[] args) throws Exception {
        JsonObject config = new JsonObject(Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/gateway.json")));
        HttpServer server = start(config, StandInGateway::logAudit, engines(config));
        log.info("AuthZen access evaluation served at http://localhost:{}/access/v1/evaluation", server.actualPort());
    }

    /**
     * The audit service and the engines are handed in, so that a caller may watch the audits or
     * use another engine; port 0 takes a free port.
     */
    public static HttpServer start(JsonObject config, AuditService auditService, AuthorizationEngineManager engineManager) throws Exception {
        Vertx vertx = Vertx.vertx();
        Router router = Router.router(vertx);
        Map<String, Client> clients = clients(config.getJsonArray("clients"));
        Map<String, Client> protectedResources = clients(config.getJsonArray("protectedResources"));

        AuthZenProtocol protocol = new AuthZenProtocol();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(Vertx.class, () -> vertx);
        context.registerBean(Router.class, () -> router);
        context.registerBean(CorsHandler.class, CorsHandler::create);
        context.registerBean(Domain.class, () -> new Domain(config.getString("domain")));
        context.registerBean(ClientSyncService.class, () -> clientId -> Maybe.fromCallable(() -> clients.get(clientId)));
        context.registerBean(ProtectedResourceSyncService.class, () -> clientId -> Maybe.fromCallable(() -> protectedResources.get(clientId)));
        context.registerBean(SecretService.class, SecretService::new);
        context.registerBean(AuditService.class, () -> auditService);
        context.registerBean(AuthorizationEngineManager.class, () -> engineManager);
        context.register(protocol.configuration());
        context.refresh();

        AbstractProtocolProvider provider = context.getAutowireCapableBeanFactory().createBean(protocol.provider());
        provider.start();
        return vertx.createHttpServer().requestHandler(router).rxListen(config.getInteger("port", 8080)).blockingGet();
    }

    /**
     * The default engine permits a request when a permission names its subject and resource as
     * "type:id" and its action by name; with no "permissions" key the domain has no engine.
     */
    public static AuthorizationEngineManager engines(JsonObject config) {
        JsonArray permissions = config.getJsonArray("permissions");
        if (permissions == null) {
            return Maybe::empty;
        }
        AuthorizationEngineProvider engine = request -> Single.fromCallable(
                () -> new AuthorizationEngineResponse(permits(permissions, request), null));
        return () -> Maybe.just(engine);
    }

    /**
     * A part sent as null matches no permission, so it is denied rather than failing the engine.
     */
    private static boolean permits(JsonArray permissions, AuthorizationEngineRequest request) {
        String subject = request.subject() == null ? null : request.subject().type() + ":" + request.subject().id();
        String action = request.action() == null ? null : request.action().name();
        String resource = request.resource() == null ? null : request.resource().type() + ":" + request.resource().id();
        return permissions.stream()
                .map(JsonObject.class::cast)
                .anyMatch(permission -> Objects.equals(subject, permission.getString("subject"))
                        && Objects.equals(action, permission.getString("action"))
                        && Objects.equals(resource, permission.getString("resource")));
    }

    private static Map<String, Client> clients(JsonArray entries) {
        return entries == null ? Map.of() : entries.stream()
                .map(JsonObject.class::cast)
                .collect(Collectors.toMap(entry -> entry.getString("clientId"),
                        entry -> new Client(entry.getString("clientId"), entry.getString("clientSecret"))));
    }

    private static void logAudit(AuditBuilder<?> audit) {
        log.info("AUDIT {} {} {}", audit.getClass().getSimpleName(), audit.status(), audit.values());
    }
}

package com.bridalio.stubs.safeq;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for the SafeQ server: answers the SafeQ Open Services calls of SafeQOpenServicesFacade, sent by the
 * messaging client stand-in (stubs/safeq-messaging) as an HTTP POST of the parameters (JSON) to /address.
 * Users come from a JSON users file (id, login, password, name, email, card, pin, puk, costCenter, costCenterName,
 * groups), configuration values from a properties file (subsystem.key=value).
 * Cards registered through UserService.registerCredential are kept in memory only.
 *
 * Usage: SafeQServer port usersFile configurationFile
 */
public class SafeQServer {

    private final ObjectMapper json = new ObjectMapper();
    private final List<ObjectNode> users = new ArrayList<>();
    private final Properties configuration = new Properties();
    private final HttpServer server;

    private SafeQServer(int port, Path usersFile, Path configurationFile) throws IOException {
        json.readTree(usersFile.toFile()).forEach(user -> users.add((ObjectNode) user));
        try (Reader reader = Files.newBufferedReader(configurationFile, StandardCharsets.UTF_8)) {
            configuration.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SafeQServer start(int port, Path usersFile, Path configurationFile) throws IOException {
        return new SafeQServer(port, usersFile, configurationFile);
    }

    public static void main(String[] args) throws Exception {
        SafeQServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.printf("SafeQ stand-in on port %d: %d users from %s, configuration from %s%n",
                server.getPort(), server.users.size(), args[1], args[2]);
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            String address = exchange.getRequestURI().getPath().substring(1);
            body = json.writeValueAsBytes(answer(address, json.readTree(exchange.getRequestBody())));
        } catch (Failure e) {
            status = 404;
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(String address, JsonNode params) throws Failure {
        switch (address) {
            case "ping":
                return "pong";
            case "AuthenticationService.authenticateUser":
                return authenticate(params.path("command"));
            case "UserService.loadUserByLogin":
                return userInfo(user("login", params.path("userName").asText()));
            case "UserService.loadUserById":
                return userInfo(user("id", params.path("userId").asText()));
            case "UserService.loadUserGroupsForUser":
                return groups(user("login", params.path("userName").asText()));
            case "UserService.loadUsersByIds":
                List<String> ids = new ArrayList<>();
                params.path("userIds").forEach(id -> ids.add(id.asText()));
                return json.createObjectNode().put("success", true)
                        .set("users", userInfos(user -> ids.contains(user.path("id").asText())));
            case "UserService.loadUsersInGroupByObjectIdentifier":
                long group = params.path("objectIdentifier").asLong();
                return userInfos(user -> inGroup(user, group));
            case "UserService.loadUsersInCostCenter":
                return usersInCostCenter(params);
            case "UserService.registerCredential":
                return registerCard(params.path("command"));
            case "ConfigurationService.getConfiguration":
                String prefix = params.path("subsystemId").asText() + ".";
                ArrayNode items = json.createArrayNode();
                configuration.stringPropertyNames().stream().filter(key -> key.startsWith(prefix)).forEach(key ->
                        items.addObject().put("key", key.substring(prefix.length())).put("value", configuration.getProperty(key)));
                return items;
            default:
                throw new Failure("address [" + address + "] not found (WRONG_ADDRESS)");
        }
    }

    private ObjectNode authenticate(JsonNode command) {
        String login = text(command, "username");
        String card = text(command, "cardNumber");
        String pin = text(command, "pin");
        ObjectNode user = login != null ? find("login", login) : card != null ? find("card", card) : find("pin", pin);
        boolean accepted = user != null
                && (login == null || Objects.equals(text(command, "password"), text(user, "password")))
                && (card == null || pin == null || pin.equals(text(user, "pin")));
        String status = accepted ? "ACCEPTED"
                : card != null && user == null && (enabled("assign-new-card-enabled") || enabled("puk-enabled")) ? "REQUIRED_CARD_REGISTRATION"
                : "DENIED";
        return json.createObjectNode().put("authenticationStatus", status).put("username", accepted ? text(user, "login") : null);
    }

    private String registerCard(JsonNode command) {
        String card = text(command, "cardUin");
        boolean byPuk = command.has("cac");
        if (find("card", card) != null || !enabled(byPuk ? "puk-enabled" : "assign-new-card-enabled")) {
            return "DENIED";
        }
        ObjectNode user = byPuk ? find("puk", text(command, "cac")) : find("login", text(command, "username"));
        if (user == null || !byPuk && !Objects.equals(text(command, "password"), text(user, "password"))) {
            return "AUTHENTICATION_FAILED";
        }
        user.put("card", card);
        return "ACCEPTED";
    }

    private JsonNode usersInCostCenter(JsonNode params) {
        String costCenter = params.has("costCenterNumber") ? params.path("costCenterNumber").asText() : params.path("costCenterId").asText();
        ArrayNode members = userInfos(user -> costCenter.equals(user.path("costCenter").asText()));
        if (!params.hasNonNull("paginationData")) {
            return members;
        }
        int pageNumber = params.path("paginationData").path("pageNumber").asInt();
        int pageSize = params.path("paginationData").path("pageSize").asInt();
        ArrayNode content = json.createArrayNode();
        for (int i = pageNumber * pageSize; i < Math.min(members.size(), (pageNumber + 1) * pageSize); i++) {
            content.add(members.get(i));
        }
        ObjectNode page = json.createObjectNode().put("pageNumber", pageNumber).put("pageSize", pageSize)
                .put("totalPages", (members.size() + pageSize - 1) / pageSize);
        page.set("content", content);
        return page;
    }

    private ObjectNode user(String field, String value) throws Failure {
        ObjectNode user = find(field, value);
        if (user == null) {
            throw new Failure("user [" + field + "=" + value + "] not found");
        }
        return user;
    }

    private ObjectNode find(String field, String value) {
        return value == null ? null : users.stream().filter(user -> value.equals(text(user, field))).findFirst().orElse(null);
    }

    private ArrayNode userInfos(Predicate<ObjectNode> filter) {
        return json.createArrayNode().addAll(users.stream().filter(filter).map(this::userInfo).collect(Collectors.toList()));
    }

    private ObjectNode userInfo(ObjectNode user) {
        ObjectNode info = json.createObjectNode().put("userId", user.path("id").asLong()).put("username", text(user, "login"))
                .put("displayName", text(user, "name")).put("email", text(user, "email"));
        info.putObject("costCenter").put("costCenterId", user.path("costCenter").asLong()).put("name", text(user, "costCenterName"));
        return info;
    }

    private ArrayNode groups(ObjectNode user) {
        ArrayNode groups = json.createArrayNode();
        user.path("groups").forEach(group -> groups.addObject().put("objectIdentifier", group.asLong()));
        return groups;
    }

    private static boolean inGroup(JsonNode user, long group) {
        for (JsonNode member : user.path("groups")) {
            if (member.asLong() == group) {
                return true;
            }
        }
        return false;
    }

    private boolean enabled(String key) {
        return Boolean.parseBoolean(configuration.getProperty("YPS." + key));
    }

    private static String text(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.get(field).asText() : null;
    }

    /** A lookup or address that does not exist: answered with 404 and the message. */
    private static class Failure extends Exception {

        Failure(String message) {
            super(message);
        }
    }
}

package com.alnomex.server;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.util.List;

/** Authenticated host database controls, reachable only from the loopback interface. */
final class HostDatabaseControl implements LoopbackApiServer.TransportAccess {
    static final String PATH = "/marketplace/v1/server/control/database";

    interface Operations {
        ObjectNode status() throws Exception;
        ObjectNode test() throws Exception;
        ObjectNode export() throws Exception;
        ObjectNode password() throws Exception;
        ObjectNode rotate() throws Exception;
        ObjectNode restart() throws Exception;
    }

    private final FixedCloudAdminProof proof;
    private final Operations operations;

    HostDatabaseControl(FixedCloudAdminProof proof, Operations operations) {
        this.proof = proof;
        this.operations = operations;
    }

    /** Returns null for paths outside the database controls, so other handlers can take them. */
    @Override public OperationalApi.Reply intercept(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        if (!path.equals(PATH) && !path.startsWith(PATH + "/")) return null;
        if (!exchange.getRemoteAddress().getAddress().isLoopbackAddress())
            throw new ApiFailure(404, "Host control is available only on the host computer.");
        String action = path.substring(PATH.length());
        if (!List.of("", "/test", "/export", "/password", "/rotate-password", "/restart").contains(action))
            throw new ApiFailure(404, "This host action is not available.");
        if (exchange.getRequestURI().getRawQuery() != null || exchange.getRequestURI().getRawFragment() != null)
            throw new ApiFailure(400, "Host setup accepts no query or fragment.");
        // Only the bare path is a GET; every action is a POST without a body.
        if (!(action.isEmpty() ? "GET" : "POST").equals(exchange.getRequestMethod()))
            throw new ApiFailure(405, "Use the specified host setup method.");
        List<String> headers = exchange.getRequestHeaders().get("Authorization");
        if (headers == null || headers.size() != 1 || !headers.get(0).startsWith("Bearer ")
                || headers.get(0).length() > 16391)
            throw new ApiFailure(403, "Fresh App Admin sign-in is required.");
        proof.verify(headers.get(0).substring(7).toCharArray());
        List<String> length = exchange.getRequestHeaders().get("Content-Length");
        if (exchange.getRequestHeaders().containsKey("Transfer-Encoding")
                || length != null && (length.size() != 1 || !"0".equals(length.get(0))))
            throw new ApiFailure(400, "This host action accepts no body.");
        ObjectNode data = switch (action) {
            case "/test" -> operations.test();
            case "/export" -> operations.export();
            case "/password" -> operations.password();
            case "/rotate-password" -> operations.rotate();
            case "/restart" -> operations.restart();
            default -> operations.status();
        };
        return new OperationalApi.Reply(200, (ObjectNode) HostInstallation.JSON.createObjectNode()
                .put("status", "success").put("code", 200).set("data", data), false);
    }

    @Override public void require(HttpExchange exchange) {}
}

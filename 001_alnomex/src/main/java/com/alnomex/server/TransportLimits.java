package com.alnomex.server;

/**
 * Bounds the JDK HTTP server. It reads these settings once, when its first listener is created, so
 * install runs before every listener is made; settings given on the command line are kept.
 */
final class TransportLimits {
    private TransportLimits() {}

    static synchronized void install() {
        limit("sun.net.httpserver.maxReqHeaders", "100");
        // Seconds to receive a request's headers and to send a whole response.
        limit("sun.net.httpserver.maxReqTime", "30");
        limit("sun.net.httpserver.maxRspTime", "300");
        limit("sun.net.httpserver.idleInterval", "30");
    }

    private static void limit(String name, String value) {
        if (System.getProperty(name) == null) System.setProperty(name, value);
    }
}

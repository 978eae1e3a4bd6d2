package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.NetworkCameraException;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;

/** Camera addresses are accepted only on the store's own network, never on the internet. */
final class PrivateCameraAddresses {
    private PrivateCameraAddresses() {
    }

    /**
     * Turns what the user typed ("192.168.1.40", "192.168.1.40:8080" or a full http address)
     * into the camera's ONVIF device service address. The host is resolved once and kept as an
     * address literal.
     */
    static URI manualOnvif(String address) throws NetworkCameraException {
        String value = address == null ? "" : address.trim();
        if (!value.contains("://")) value = "http://" + value;
        URI typed;
        try {
            typed = URI.create(value);
        } catch (IllegalArgumentException error) {
            throw invalid();
        }
        if (!"http".equals(String.valueOf(typed.getScheme()).toLowerCase(Locale.ROOT))
                || typed.getHost() == null || typed.getUserInfo() != null) {
            throw invalid();
        }
        InetAddress host;
        try {
            host = InetAddress.getByName(typed.getHost());
        } catch (Exception error) {
            throw new NetworkCameraException(NetworkCameraException.Reason.OFFLINE,
                    "This camera address could not be found on the store network.");
        }
        if (!privateAddress(host)) {
            throw new NetworkCameraException(NetworkCameraException.Reason.UNSUPPORTED,
                    "Enter the address of a camera on this store network.");
        }
        String literal = host instanceof Inet6Address ? "[" + host.getHostAddress().replaceAll("%.*", "") + "]"
                : host.getHostAddress();
        String path = typed.getRawPath() == null || typed.getRawPath().isBlank()
                || typed.getRawPath().equals("/") ? "/onvif/device_service" : typed.getRawPath();
        return URI.create("http://" + literal + (typed.getPort() > 0 ? ":" + typed.getPort() : "") + path);
    }

    /** Loopback, link-local, the RFC 1918 ranges and IPv6 unique local addresses. */
    static boolean privateAddress(InetAddress address) {
        return address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc;
    }

    private static NetworkCameraException invalid() {
        return new NetworkCameraException(NetworkCameraException.Reason.UNSUPPORTED,
                "Enter the camera IP address, for example 192.168.1.40.");
    }
}

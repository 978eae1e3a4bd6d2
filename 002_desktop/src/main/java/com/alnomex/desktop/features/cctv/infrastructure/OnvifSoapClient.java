/*
 * Verifies one ONVIF camera over SOAP 1.2 and returns its make, model, media endpoint, a video
 * profile token and an RTSP stream address. verify first reads the camera's clock offset without
 * signing in. It then sends signed GetDeviceInformation and GetCapabilities requests to the device
 * endpoint, and GetProfiles and GetStreamUri to the media endpoint it found. Every request goes
 * through call, which builds the envelope, adds a UsernameToken header when a username is given,
 * caps and parses the reply, and maps transport, sign-in and protocol failures to
 * NetworkCameraException reasons. sameCamera keeps the media and stream addresses on the device's
 * own host.
 */
package com.alnomex.desktop.features.cctv.infrastructure;

import com.alnomex.desktop.features.cctv.application.NetworkCameraException;
import com.alnomex.desktop.features.cctv.model.CameraProfile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Talks ONVIF (SOAP 1.2 over HTTP) to one camera: reads who made it, finds its media service and
 * asks for the RTSP address of its first video profile. Requests are signed with a WS-Security
 * UsernameToken digest, so the password itself never crosses the network.
 */
final class OnvifSoapClient {
    /**
     * The prefixes e, m, s, w and u are bound to these namespaces in call and security, and every
     * element lookup uses the same URIs, so a change here must match both the envelope text and
     * the lookups.
     */
    private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
    private static final String DEVICE = "http://www.onvif.org/ver10/device/wsdl";
    private static final String MEDIA = "http://www.onvif.org/ver10/media/wsdl";
    private static final String SCHEMA = "http://www.onvif.org/ver10/schema";
    private static final String WSSE =
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSU =
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    /**
     * call reads one byte past this limit, so a reply of exactly 1,048,576 bytes passes and one of
     * 1,048,577 bytes is detected as too long.
     */
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    /**
     * Shared source of the 16-byte nonce in each UsernameToken, so two requests signed in the same
     * second still get different digests.
     */
    private static final SecureRandom NONCES = new SecureRandom();

    /**
     * Redirects are not followed, so a redirect reply fails in call as a non-2xx invalid response.
     * The connect timeout is 5 seconds, and each request also carries its own 8-second timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /** What verification learned; the stream address holds no sign-in. */
    record Verified(URI deviceEndpoint, URI mediaEndpoint, URI streamUri, String profileToken,
            String manufacturer, String model, Set<CameraProfile.Capability> capabilities) {
        /**
         * The three endpoints are required, while token, manufacturer and model are not checked. A
         * null or empty capability set becomes just VIDEO, and any other set is copied into an
         * unmodifiable one.
         */
        Verified {
            Objects.requireNonNull(deviceEndpoint);
            Objects.requireNonNull(mediaEndpoint);
            Objects.requireNonNull(streamUri);
            capabilities = capabilities == null || capabilities.isEmpty()
                    ? Set.of(CameraProfile.Capability.VIDEO) : Set.copyOf(capabilities);
        }
    }

    Verified verify(URI device, char[] username, char[] password) throws Exception {
        // The offset is read once and reused for all four signed calls, so every Created timestamp
        // is shifted the same way.
        Duration skew = clockSkew(device);
        Document information = call(device, DEVICE, "<m:GetDeviceInformation/>", username, password, skew);
        Document capabilities = call(device, DEVICE,
                "<m:GetCapabilities><m:Category>Media</m:Category></m:GetCapabilities>",
                username, password, skew);
        // If the reply has no Media element, text gives an empty string, sameCamera rejects it and
        // verification ends as an invalid response.
        Element mediaCapabilities = first(capabilities.getDocumentElement(), SCHEMA, "Media");
        URI media = sameCamera(device, text(mediaCapabilities, SCHEMA, "XAddr"), "http");
        Document profiles = call(media, MEDIA, "<m:GetProfiles/>", username, password, skew);
        Element profile = null;
        NodeList values = profiles.getElementsByTagNameNS(MEDIA, "Profiles");
        // Takes the first profile in document order that has a non-blank token and a video encoder
        // configuration. For example, with profiles [token "" with video, "p2" without video, "p3"
        // with video], p3 is chosen.
        for (int index = 0; index < values.getLength() && profile == null; index++) {
            Element candidate = (Element) values.item(index);
            if (!candidate.getAttribute("token").isBlank()
                    && first(candidate, SCHEMA, "VideoEncoderConfiguration") != null) {
                profile = candidate;
            }
        }
        if (profile == null) throw invalid();
        String token = profile.getAttribute("token");
        // Capabilities come only from the chosen profile: an audio encoder configuration adds
        // MICROPHONE and a PTZ configuration adds PTZ.
        Set<CameraProfile.Capability> features = EnumSet.of(CameraProfile.Capability.VIDEO);
        if (first(profile, SCHEMA, "AudioEncoderConfiguration") != null) {
            features.add(CameraProfile.Capability.MICROPHONE);
        }
        if (first(profile, SCHEMA, "PTZConfiguration") != null) features.add(CameraProfile.Capability.PTZ);
        // The token comes from the camera and is placed inside the XML body, so it is escaped
        // first.
        Document stream = call(media, MEDIA, "<m:GetStreamUri><m:StreamSetup>"
                + "<s:Stream>RTP-Unicast</s:Stream><s:Transport><s:Protocol>RTSP</s:Protocol>"
                + "</s:Transport></m:StreamSetup><m:ProfileToken>" + escape(token)
                + "</m:ProfileToken></m:GetStreamUri>", username, password, skew);
        // The RTSP address must also be on the device's host and carry no user info, or
        // verification fails.
        URI streamUri = sameCamera(device, text(stream.getDocumentElement(), SCHEMA, "Uri"), "rtsp");
        // Manufacturer and model are empty strings when missing and are returned as the camera
        // sent them, without passing through safeDisplayText.
        return new Verified(device, media, streamUri, token,
                text(information.getDocumentElement(), DEVICE, "Manufacturer"),
                text(information.getDocumentElement(), DEVICE, "Model"), features);
    }

    /**
     * Control characters become spaces, runs of spaces collapse and the text is cut to limit.
     * Blank text, or text that shows any of the secrets, gives the fallback instead.
     */
    static String safeDisplayText(String value, int limit, String fallback, char[]... secrets) {
        // For example, "  Cam\n\tA  " becomes "Cam A", and with limit 3 it becomes "Cam". A null
        // value counts as empty and yields the fallback.
        String text = Objects.requireNonNullElse(value, "")
                .replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").trim();
        // The cut happens before the secret check, so only the kept text is searched. A space left
        // at the end by the cut is trimmed.
        if (text.length() > limit) text = text.substring(0, limit).trim();
        for (char[] secret : secrets) {
            // Null or empty secrets are skipped. contains compares the char array directly, so no
            // String copy of a secret is made.
            if (secret != null && secret.length > 0 && contains(text, secret)) return fallback;
        }
        return text.isBlank() ? fallback : text;
    }

    private static boolean contains(String text, char[] secret) {
        // Tries every start position where the whole secret still fits; for example, text length 5
        // and secret length 3 tries starts 0, 1 and 2. Matching is case-sensitive.
        for (int start = 0; start + secret.length <= text.length(); start++) {
            int matched = 0;
            while (matched < secret.length && text.charAt(start + matched) == secret[matched]) matched++;
            if (matched == secret.length) return true;
        }
        return false;
    }

    /**
     * The digest covers the camera's own clock, so the difference to it is read first (this call
     * needs no sign-in). A camera that does not answer it is taken to agree with this computer.
     */
    private Duration clockSkew(URI device) throws Exception {
        try {
            // The username is null, so call adds no Security header and the zero offset is never
            // used.
            Element time = first(call(device, DEVICE, "<m:GetSystemDateAndTime/>", null, null, Duration.ZERO)
                    .getDocumentElement(), SCHEMA, "UTCDateTime");
            if (time == null) return Duration.ZERO;
            // A missing field gives an empty string and parseInt throws, while an out-of-range
            // field makes LocalDateTime.of throw. Both are runtime exceptions caught below, so the
            // offset becomes zero.
            LocalDateTime camera = LocalDateTime.of(number(time, "Year"), number(time, "Month"),
                    number(time, "Day"), number(time, "Hour"), number(time, "Minute"), number(time, "Second"));
            // The offset is positive when the camera is ahead. For example, camera 10:00:30 UTC
            // against local 10:00:00 gives +30 s, which security adds to Created.
            return Duration.between(Instant.now(), camera.toInstant(ZoneOffset.UTC));
        } catch (NetworkCameraException error) {
            // Only an unreachable or timed-out camera stops verification. A sign-in fault or
            // unusable answer to this unsigned call just means no offset.
            if (error.reason() == NetworkCameraException.Reason.OFFLINE
                    || error.reason() == NetworkCameraException.Reason.TIMEOUT) throw error;
            return Duration.ZERO;
        } catch (RuntimeException unreadable) {
            return Duration.ZERO;
        }
    }

    private static int number(Element parent, String name) {
        return Integer.parseInt(text(parent, SCHEMA, name));
    }

    private Document call(URI endpoint, String namespace, String body, char[] username,
            char[] password, Duration skew) throws Exception {
        // The body is inserted as given, so callers must escape any value they put in it.
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><e:Envelope xmlns:e=\"" + SOAP
                + "\" xmlns:m=\"" + namespace + "\" xmlns:s=\"" + SCHEMA + "\"><e:Header>"
                + (username == null ? "" : security(username, password, skew))
                + "</e:Header><e:Body>" + body + "</e:Body></e:Envelope>";
        HttpRequest request = HttpRequest.newBuilder(endpoint)
                .timeout(Duration.ofSeconds(8))
                .header("Content-Type", "application/soap+xml; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(envelope, StandardCharsets.UTF_8))
                .build();
        HttpResponse<InputStream> response;
        byte[] content;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream input = response.body()) {
                // The stream is closed once the capped bytes are read, even when the camera sent
                // more.
                content = input.readNBytes(MAX_RESPONSE_BYTES + 1);
            }
        } catch (HttpTimeoutException error) {
            throw new NetworkCameraException(NetworkCameraException.Reason.TIMEOUT,
                    "The camera took too long to respond. Check that it is powered on and connected "
                            + "to this store network, then try again.");
        } catch (IOException error) {
            throw new NetworkCameraException(NetworkCameraException.Reason.OFFLINE,
                    "The camera could not be reached. Check its address, power and network cable, "
                            + "then try again.");
        }
        if (content.length > MAX_RESPONSE_BYTES) throw invalid();
        Document document = null;
        try {
            // An unreadable body is tolerated only with HTTP 401, which is then reported as a
            // sign-in failure. With any other status it is an invalid response.
            document = parse(content);
        } catch (Exception unreadable) {
            if (response.statusCode() != 401) throw invalid();
        }
        Element fault = document == null ? null : first(document.getDocumentElement(), SOAP, "Fault");
        // This check runs before the generic status check, so a 400 or 500 carrying a
        // NotAuthorized fault still reports AUTHENTICATION rather than INVALID_RESPONSE.
        if (response.statusCode() == 401 || fault != null && authenticationFault(fault)) {
            throw new NetworkCameraException(NetworkCameraException.Reason.AUTHENTICATION,
                    "The camera did not accept this username and password. Check them and try again.");
        }
        // Any other non-2xx status, including redirects, or any other fault is treated as not
        // ONVIF.
        if (response.statusCode() / 100 != 2 || fault != null) throw invalid();
        return document;
    }

    private static boolean authenticationFault(Element fault) {
        // Checks every SOAP Value under the fault, including nested subcodes, and compares only
        // the text after the first colon. For example, "ter:NotAuthorized" and "NotAuthorized"
        // both match.
        NodeList values = fault.getElementsByTagNameNS(SOAP, "Value");
        for (int index = 0; index < values.getLength(); index++) {
            String code = values.item(index).getTextContent().trim();
            String local = code.substring(code.indexOf(':') + 1);
            if (local.equals("NotAuthorized") || local.equals("FailedAuthentication")) return true;
        }
        return false;
    }

    /**
     * PasswordDigest is Base64(SHA-1(nonce + created + password)). The password's bytes live only
     * inside this method and are wiped before it returns.
     */
    private static String security(char[] username, char[] password, Duration skew) throws Exception {
        byte[] nonce = new byte[16];
        NONCES.nextBytes(nonce);
        // Created is the local time shifted by the camera's offset and cut to whole seconds, in
        // the UTC form Instant.toString gives, ending in Z.
        String created = Instant.now().plus(skew).truncatedTo(ChronoUnit.SECONDS).toString();
        // The password is encoded to UTF-8 straight from the char array. The encoder's backing
        // array is wiped as soon as its bytes are copied out.
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        byte[] secret = new byte[encoded.remaining()];
        encoded.get(secret);
        if (encoded.hasArray()) Arrays.fill(encoded.array(), (byte) 0);
        try {
            // The order of the three digest inputs is fixed: raw nonce bytes, then the Created
            // text, then the password bytes. The camera repeats the same computation from the
            // Base64 nonce and Created it receives.
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update(created.getBytes(StandardCharsets.UTF_8));
            sha1.update(secret);
            String digest = Base64.getEncoder().encodeToString(sha1.digest());
            // mustUnderstand uses the e prefix declared on the envelope in call, so this header is
            // only valid inside that envelope. The username is escaped; the digest and nonce are
            // Base64 and need no escaping.
            return "<w:Security xmlns:w=\"" + WSSE + "\" xmlns:u=\"" + WSU
                    + "\" e:mustUnderstand=\"true\"><w:UsernameToken><w:Username>"
                    + escape(new String(username)) + "</w:Username>"
                    + "<w:Password Type=\"http://docs.oasis-open.org/wss/2004/01/"
                    + "oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">" + digest
                    + "</w:Password><w:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/"
                    + "oasis-200401-wss-soap-message-security-1.0#Base64Binary\">"
                    + Base64.getEncoder().encodeToString(nonce) + "</w:Nonce><u:Created>" + created
                    + "</u:Created></w:UsernameToken></w:Security>";
        } finally {
            Arrays.fill(secret, (byte) 0);
        }
    }

    /**
     * The media service and the stream must live on the camera that was checked, never on another
     * host the camera names.
     */
    private static URI sameCamera(URI device, String address, String scheme) throws NetworkCameraException {
        try {
            // An empty or malformed address either throws here or fails the checks below, and ends
            // as invalid.
            URI value = URI.create(address.trim());
            if (scheme.equals(String.valueOf(value.getScheme()).toLowerCase(Locale.ROOT))
                    && value.getUserInfo() == null && value.getHost() != null
                    && value.getHost().equalsIgnoreCase(device.getHost())) {
                return value;
            }
        } catch (IllegalArgumentException ignored) {
            // Reported below as an unusable answer.
        }
        throw invalid();
    }

    private static Document parse(byte[] content) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // All lookups use getElementsByTagNameNS, which finds nothing unless parsing is
        // namespace-aware.
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // DOCTYPE declarations are refused outright and entity references are left unexpanded.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(content));
    }

    /**
     * Searches all descendants, not only children, and returns the first in document order. A null
     * parent gives null, so lookups can be chained without checks.
     */
    private static Element first(Element parent, String namespace, String name) {
        if (parent == null) return null;
        NodeList values = parent.getElementsByTagNameNS(namespace, name);
        return values.getLength() == 0 ? null : (Element) values.item(0);
    }

    private static String text(Element parent, String namespace, String name) {
        Element value = first(parent, namespace, name);
        // A missing element gives an empty string rather than null, so callers can call trim or
        // isBlank directly.
        return value == null ? "" : value.getTextContent().trim();
    }

    private static String escape(String value) {
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Shared error for every unusable answer, from oversized or unparsable replies to missing
     * profiles or foreign hosts.
     */
    private static NetworkCameraException invalid() {
        return new NetworkCameraException(NetworkCameraException.Reason.INVALID_RESPONSE,
                "The camera answered, but not as an ONVIF camera. Ask the camera installer to enable "
                        + "ONVIF, then try again.");
    }
}

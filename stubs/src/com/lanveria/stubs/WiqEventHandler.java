// Stand-in for the WIQ event server: multipart POSTs of one <event> (part "XML") and an optional media file (part "File"), behind HTTP Basic auth.
package com.lanveria.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Asks for Basic credentials (401 with a challenge) when none are sent, checks them against the
 * e-mail and the secret token login issued, then stores the event (a media event with its file). An event whose guid was
 * already stored is acknowledged again but not stored twice.
 */
final class WiqEventHandler {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern DISPOSITION_NAME = Pattern.compile("(?<!file)name=\"([^\"]*)\"");
    private static final Pattern DISPOSITION_FILE = Pattern.compile("filename=\"([^\"]*)\"");

    private final StandInServer server;

    WiqEventHandler(StandInServer server) {
        this.server = server;
    }

    void register() {
        server.route("POST", "/wiq_events\\.xml", false, this::post);
    }

    private record Part(String name, String fileName, byte[] body) {
    }

    private void challenge(Exchange ex, String message) throws IOException {
        ex.http.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"WIQ events\"");
        ex.error(401, message);
    }

    private void post(Exchange ex, Accounts.User none) throws IOException {
        String auth = ex.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            challenge(ex, "Authentication required");
            return;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            challenge(ex, "Malformed credentials");
            return;
        }
        int colon = decoded.indexOf(':');
        Accounts.User user = colon < 0 ? null
                : server.accounts.check(decoded.substring(0, colon), decoded.substring(colon + 1));
        if (user == null) {
            challenge(ex, "Invalid email or secret token");
            return;
        }
        String contentType = ex.header("Content-Type");
        Matcher bm = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data") || !bm.find()) {
            ex.error(415, "Expected multipart/form-data");
            return;
        }
        Map<String, Part> parts = new LinkedHashMap<>();
        for (Part p : parse(ex.body, bm.group(1))) {
            parts.put(p.name(), p);
        }
        Part xmlPart = parts.get("XML");
        if (xmlPart == null) {
            ex.error(422, "Part XML is missing");
            return;
        }
        String xml = new String(xmlPart.body(), StandardCharsets.UTF_8);
        Element event;
        try {
            event = XmlUtil.parse(xmlPart.body()).getDocumentElement();
        } catch (IOException e) {
            ex.error(422, "Part XML is not valid XML");
            return;
        }
        if (!"event".equals(event.getNodeName())) {
            ex.error(422, "Part XML must hold an event element");
            return;
        }
        String guid = XmlUtil.text(event, "guid");
        String type = XmlUtil.text(event, "type");
        // a media event names the event it belongs to (wiq_event_guid) instead of a type
        if (guid.isEmpty() || type.isEmpty() && XmlUtil.text(event, "wiq_event_guid").isEmpty()) {
            ex.error(422, "Event guid and type (or wiq_event_guid) can't be blank");
            return;
        }
        boolean seen = false;
        for (Received.WiqEvent e : server.wiqEvents()) {
            seen |= e.guid().equals(guid);
        }
        if (!seen) {
            Part file = parts.get("File");
            server.record(new Received.WiqEvent(user.email, xml, type, guid,
                    file == null ? null : file.fileName(), file == null ? null : file.body(), new Date()));
        }
        Element root = XmlUtil.root("response");
        Element ack = XmlUtil.add(root, "event");
        XmlUtil.add(ack, "guid", guid);
        XmlUtil.add(ack, "type", type);
        XmlUtil.add(ack, "status", seen ? "duplicate" : "accepted");
        ex.xml(XmlUtil.serialize(root));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Splits a multipart/form-data body into its named parts. */
    private static List<Part> parse(byte[] body, String boundary) {
        List<Part> out = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersStart = start + 2;
            int headersEnd = indexOf(body, headerEnd, headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2;
            String name = null;
            String fileName = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    Matcher n = DISPOSITION_NAME.matcher(line);
                    if (n.find()) {
                        name = n.group(1);
                    }
                    Matcher f = DISPOSITION_FILE.matcher(line);
                    if (f.find()) {
                        fileName = f.group(1);
                    }
                }
            }
            if (name != null && contentEnd >= contentStart) {
                byte[] content = new byte[contentEnd - contentStart];
                System.arraycopy(body, contentStart, content, 0, content.length);
                out.add(new Part(name, fileName, content));
            }
            pos = next;
        }
        return out;
    }
}

// Stand-in for the Unity host's job calls: jobs/download.xml, jobs/search.xml, workflows/download.xml, attachments/{id}/download.xml and the attachment storage links it hands out (HEAD, ranged GET).
package com.lanveria.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Jobs, workflows and attachments come from data/jobs.xml, data/workflows.xml and
 * data/attachments.xml (files in data/attachments/). Jobs and workflows are stored in the very
 * format the app's parsers read and are copied into the answers.
 */
final class JobsHandler {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final StandInServer server;
    private final Path dataDir;
    private final List<Element> jobs;
    private final List<Element> workflows;
    private final List<Element> attachments;

    JobsHandler(StandInServer server, Path dataDir) throws IOException {
        this.server = server;
        this.dataDir = dataDir;
        this.jobs = XmlUtil.children(XmlUtil.parse(dataDir.resolve("jobs.xml")).getDocumentElement(), "job");
        this.workflows = XmlUtil.children(XmlUtil.parse(dataDir.resolve("workflows.xml")).getDocumentElement(), "workflow");
        this.attachments = XmlUtil.children(XmlUtil.parse(dataDir.resolve("attachments.xml")).getDocumentElement(), "attachment");
        for (Element job : jobs) {
            if (parseIso(XmlUtil.text(job, "updated_at")) == null) {
                throw new IOException("Job " + XmlUtil.text(job, "id") + " in jobs.xml has no updated_at");
            }
        }
    }

    void register() {
        server.route("GET", "/jobs/download\\.xml", true, this::download);
        server.route("GET", "/jobs/search\\.xml", true, this::search);
        server.route("GET", "/workflows/download\\.xml", true, this::workflows);
        server.route("GET", "/attachments/([^/]+)/download\\.xml", true, this::attachmentLink);
        server.route("GET", "/files/([^/]+)/([^/]+)", false, this::attachmentFile);
    }

    static Date parseIso(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        String t = text.trim().replace("Z", "+0000");
        // "+00:00" -> "+0000"
        if (t.length() > 6 && t.charAt(t.length() - 3) == ':') {
            t = t.substring(0, t.length() - 3) + t.substring(t.length() - 2);
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(t);
        } catch (ParseException e) {
            return null;
        }
    }

    private static int compareIds(String a, String b) {
        if (a.matches("\\d+") && b.matches("\\d+")) {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        }
        return a.compareTo(b);
    }

    /**
     * The user's next job updated after last_updated_at (ties on the time are broken by
     * last_downloaded_job_id), one per answer since the app imports only the first; an empty list
     * when nothing is newer.
     */
    private void download(Exchange ex, Accounts.User user) throws IOException {
        Date since = new Date(0);
        if (!ex.param("last_updated_at").isEmpty()) {
            since = parseIso(ex.param("last_updated_at"));
            if (since == null) {
                ex.error(422, "last_updated_at is not an ISO date: " + ex.param("last_updated_at"));
                return;
            }
        }
        String lastId = ex.param("last_downloaded_job_id");
        List<Element> mine = new ArrayList<>();
        for (Element job : jobs) {
            if (XmlUtil.text(job, "user_id").equals(String.valueOf(user.id))) {
                mine.add(job);
            }
        }
        mine.sort(Comparator.<Element, Date>comparing(j -> parseIso(XmlUtil.text(j, "updated_at")))
                .thenComparing((x, y) -> compareIds(XmlUtil.text(x, "id"), XmlUtil.text(y, "id"))));
        List<Element> answer = new ArrayList<>();
        for (Element job : mine) {
            Date updated = parseIso(XmlUtil.text(job, "updated_at"));
            long u = updated.getTime() / 1000;
            long s = since.getTime() / 1000;
            if (u > s || (u == s && !lastId.isEmpty() && compareIds(XmlUtil.text(job, "id"), lastId) > 0)) {
                answer.add(job);
                break;
            }
        }
        ex.xml(XmlUtil.listAnswer("jobs", answer));
    }

    private static boolean contains(String haystack, String needle) {
        return needle.isEmpty() || haystack.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    /** "yyyy-MM-dd" (the first 10 characters of what is sent), or null for an empty criterion. */
    private static String day(String text) throws IllegalArgumentException {
        if (text.isEmpty()) {
            return null;
        }
        if (!text.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            throw new IllegalArgumentException(text);
        }
        return text.substring(0, 10);
    }

    /** Jobs of the user's customer that match every criterion given (text: contains, ignoring case). */
    private void search(Exchange ex, Accounts.User user) throws IOException {
        String from;
        String to;
        try {
            from = day(ex.param("scheduled_start"));
            to = day(ex.param("scheduled_finish"));
        } catch (IllegalArgumentException e) {
            ex.error(422, "Dates must be yyyy-MM-dd: " + e.getMessage());
            return;
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<Element> found = new ArrayList<>();
        for (Element job : jobs) {
            if (!XmlUtil.text(job, "customer_id").equals(String.valueOf(user.customerId))) {
                continue;
            }
            if (!contains(XmlUtil.text(job, "job_identifier"), ex.param("by_identifier"))
                    || !contains(XmlUtil.text(job, "customer_name"), ex.param("by_customer_name"))
                    || !contains(XmlUtil.text(job, "address") + " " + XmlUtil.text(job, "postcode_zip"),
                            ex.param("by_address"))) {
                continue;
            }
            if (from != null || to != null) {
                Date start = parseIso(XmlUtil.text(job, "scheduled_start"));
                if (start == null) {
                    continue;
                }
                String jobDay = dayFormat.format(start);
                if ((from != null && jobDay.compareTo(from) < 0) || (to != null && jobDay.compareTo(to) > 0)) {
                    continue;
                }
            }
            found.add(job);
        }
        ex.xml(XmlUtil.listAnswer("jobs", found));
    }

    /** Workflows of the user's customer, each at depth 3 (the app splits on it). */
    private void workflows(Exchange ex, Accounts.User user) throws IOException {
        List<Element> found = new ArrayList<>();
        for (Element w : workflows) {
            String customer = XmlUtil.text(w, "customer_id");
            if (customer.isEmpty() || customer.equals(String.valueOf(user.customerId))) {
                found.add(w);
            }
        }
        ex.xml(XmlUtil.listAnswer("workflows", found));
    }

    private Element attachment(String id) {
        for (Element a : attachments) {
            if (XmlUtil.text(a, "id").equals(id)) {
                return a;
            }
        }
        return null;
    }

    /** Answers the signed storage link of the attachment in a {@code <url>} element. */
    private void attachmentLink(Exchange ex, Accounts.User user) throws IOException {
        Element a = attachment(ex.parts[0]);
        if (a == null || !Files.isRegularFile(dataDir.resolve("attachments").resolve(XmlUtil.text(a, "file")))) {
            ex.error(404, "No attachment " + ex.parts[0]);
            return;
        }
        String path = "/files/" + XmlUtil.text(a, "id") + "/" + XmlUtil.text(a, "file");
        String url = server.baseUrl() + path.substring(1) + "?sig=" + Accounts.sign(server.accounts.tokenOf(user), path);
        Element root = XmlUtil.root("response");
        Element att = XmlUtil.add(root, "attachment");
        XmlUtil.add(att, "id", XmlUtil.text(a, "id"));
        XmlUtil.add(att, "name", XmlUtil.text(a, "name"));
        XmlUtil.add(att, "url", url);
        ex.xml(XmlUtil.serialize(root));
    }

    /** HEAD gives Content-Length; GET honours "Range: bytes=a-b" with 206. The link's sig is checked. */
    private void attachmentFile(Exchange ex, Accounts.User none) throws IOException {
        Element a = attachment(ex.parts[0]);
        if (a == null || !XmlUtil.text(a, "file").equals(ex.parts[1])) {
            ex.error(404, "No such file");
            return;
        }
        if (!server.accounts.signatureValid(ex.path, ex.param("sig"))) {
            ex.error(403, "Link signature does not match");
            return;
        }
        byte[] content = Files.readAllBytes(dataDir.resolve("attachments").resolve(ex.parts[1]));
        String type = XmlUtil.text(a, "content_type");
        String contentType = type.isEmpty() ? "application/octet-stream" : type;
        ex.http.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(ex.method)) {
            ex.http.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
            ex.send(200, contentType, new byte[0]);
            return;
        }
        String range = ex.header("Range");
        if (range == null) {
            ex.send(200, contentType, content);
            return;
        }
        Matcher m = RANGE.matcher(range.trim());
        if (!m.matches()) {
            ex.error(416, "Unsupported range " + range);
            return;
        }
        int start = Integer.parseInt(m.group(1));
        int end = m.group(2).isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(m.group(2)), content.length - 1);
        if (start >= content.length || end < start) {
            ex.http.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
            ex.send(416, null, new byte[0]);
            return;
        }
        ex.http.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
        byte[] slice = new byte[end - start + 1];
        System.arraycopy(content, start, slice, 0, slice.length);
        ex.send(206, contentType, slice);
    }
}

// Stand-in for the Unity host's asset calls: kasset_statuses, kasset_groups, kasset_templates, a group's kassets (search, page), kassets/download_one.xml, a kasset's cases, mobile_inventories/download.xml and its chunks.
package com.lanveria.stubs;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Reads data/kasset_statuses.xml, kasset_groups.xml, kasset_templates.xml, kassets.xml, cases.xml
 * and mobile_inventory.xml; their elements are in the format the app's parsers read. Everything
 * is limited to the user's customer (elements with a customer_id).
 */
final class AssetsHandler {

    static final int PAGE_SIZE = 20;

    private final StandInServer server;
    private final List<Element> statuses;
    private final List<Element> groups;
    private final List<Element> templates;
    private final List<Element> kassets;
    private final List<Element> cases;
    private final String inventoryVersion;
    private final int inventoryCustomer;
    private final int chunkSize;
    private final List<Element> inventory;

    AssetsHandler(StandInServer server, Path dataDir) throws IOException {
        this.server = server;
        this.statuses = XmlUtil.children(XmlUtil.parse(dataDir.resolve("kasset_statuses.xml")).getDocumentElement(), "kasset_status");
        this.groups = XmlUtil.children(XmlUtil.parse(dataDir.resolve("kasset_groups.xml")).getDocumentElement(), "kasset_group");
        this.templates = XmlUtil.children(XmlUtil.parse(dataDir.resolve("kasset_templates.xml")).getDocumentElement(), "kasset_template");
        this.kassets = XmlUtil.children(XmlUtil.parse(dataDir.resolve("kassets.xml")).getDocumentElement(), "kasset");
        this.cases = XmlUtil.children(XmlUtil.parse(dataDir.resolve("cases.xml")).getDocumentElement(), "case");
        Element inv = XmlUtil.parse(dataDir.resolve("mobile_inventory.xml")).getDocumentElement();
        this.inventoryVersion = XmlUtil.text(inv, "version");
        this.inventoryCustomer = Integer.parseInt(XmlUtil.text(inv, "customer_id"));
        this.chunkSize = Integer.parseInt(XmlUtil.text(inv, "chunk_size"));
        this.inventory = XmlUtil.children(XmlUtil.child(inv, "kassets"), "kasset");
    }

    void register() {
        server.route("GET", "/kasset_statuses/download\\.xml", true, this::statuses);
        server.route("GET", "/kasset_groups/download\\.xml", true, this::groups);
        server.route("GET", "/kasset_templates/download\\.xml", true, this::templates);
        server.route("GET", "/kasset_groups/([^/]*)/kassets/download\\.xml", true, this::search);
        server.route("GET", "/kassets/download_one\\.xml", true, this::one);
        server.route("GET", "/kasset_groups/([^/]*)/kassets/([^/]+)/cases/download\\.xml", true, this::cases);
        server.route("GET", "/mobile_inventories/download\\.xml", true, this::inventory);
        server.route("GET", "/mobile_inventories/([^/]+)/chunks/(\\d+)/data", false, this::chunk);
    }

    private static boolean ofCustomer(Element e, Accounts.User user) {
        String c = XmlUtil.text(e, "customer_id");
        return c.isEmpty() || c.equals(String.valueOf(user.customerId));
    }

    private static List<Element> ofCustomer(List<Element> list, Accounts.User user) {
        List<Element> out = new ArrayList<>();
        for (Element e : list) {
            if (ofCustomer(e, user)) {
                out.add(e);
            }
        }
        return out;
    }

    private void statuses(Exchange ex, Accounts.User user) throws IOException {
        ex.xml(XmlUtil.listAnswer("kasset_statuses", statuses));
    }

    private void groups(Exchange ex, Accounts.User user) throws IOException {
        ex.xml(XmlUtil.listAnswer("kasset_groups", ofCustomer(groups, user)));
    }

    private void templates(Exchange ex, Accounts.User user) throws IOException {
        ex.xml(XmlUtil.listAnswer("kasset_templates", ofCustomer(templates, user)));
    }

    private Element group(String id, Accounts.User user) {
        for (Element g : groups) {
            if (XmlUtil.text(g, "id").equals(id) && ofCustomer(g, user)) {
                return g;
            }
        }
        return null;
    }

    /** The group id and, with descendants, the ids of every group below it. */
    private Set<String> groupIds(String id, boolean descendants) {
        Set<String> ids = new HashSet<>();
        ids.add(id);
        boolean grew = descendants;
        while (grew) {
            grew = false;
            for (Element g : groups) {
                if (ids.contains(XmlUtil.text(g, "parent_id")) && ids.add(XmlUtil.text(g, "id"))) {
                    grew = true;
                }
            }
        }
        return ids;
    }

    private static boolean contains(String haystack, String needle) {
        return needle.isEmpty() || haystack.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    /** Kassets of a group (or of all groups for an empty id) matching the by_* criteria, page by page. */
    private void search(Exchange ex, Accounts.User user) throws IOException {
        String groupId = ex.parts[0];
        if (!groupId.isEmpty() && group(groupId, user) == null) {
            ex.error(404, "No kasset group " + groupId);
            return;
        }
        String descendants = ex.param("by_searching_descendants");
        if (!descendants.isEmpty() && !descendants.equals("true") && !descendants.equals("false")) {
            ex.error(422, "by_searching_descendants must be true or false");
            return;
        }
        int page;
        try {
            page = ex.param("page").isEmpty() ? 1 : Integer.parseInt(ex.param("page"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (page < 1) {
            ex.error(422, "page must be a number from 1");
            return;
        }
        Set<String> ids = groupId.isEmpty() ? null : groupIds(groupId, "true".equals(descendants));
        List<Element> found = new ArrayList<>();
        for (Element k : kassets) {
            if (!ofCustomer(k, user) || !XmlUtil.text(k, "deleted_at").isEmpty()) {
                continue;
            }
            if (ids != null && !ids.contains(XmlUtil.text(k, "kasset_group_id"))) {
                continue;
            }
            if (contains(XmlUtil.text(k, "identifier"), ex.param("by_identifier"))
                    && contains(XmlUtil.text(k, "status"), ex.param("by_status"))
                    && contains(XmlUtil.text(k, "address") + " " + XmlUtil.text(k, "postcode_zip"), ex.param("by_address"))
                    && contains(XmlUtil.text(k, "name"), ex.param("by_name"))) {
                found.add(k);
            }
        }
        int from = Math.min((page - 1) * PAGE_SIZE, found.size());
        int to = Math.min(from + PAGE_SIZE, found.size());
        ex.xml(XmlUtil.listAnswer("kassets", found.subList(from, to)));
    }

    private Element kasset(String guid, Accounts.User user) {
        for (Element k : kassets) {
            if (XmlUtil.text(k, "guid").equals(guid) && ofCustomer(k, user)) {
                return k;
            }
        }
        return null;
    }

    /** One kasset by guid; a kasset_group_id other than empty or 0 must be the kasset's group. */
    private void one(Exchange ex, Accounts.User user) throws IOException {
        String guid = ex.param("guid");
        if (guid.isEmpty()) {
            ex.error(422, "guid can't be blank");
            return;
        }
        Element k = kasset(guid, user);
        String groupId = ex.param("kasset_group_id");
        if (k == null || (!groupId.isEmpty() && !groupId.equals("0") && !groupId.equals(XmlUtil.text(k, "kasset_group_id")))) {
            ex.error(404, "No kasset " + guid + " in group " + groupId);
            return;
        }
        ex.xml(XmlUtil.listAnswer("kassets", List.of(k)));
    }

    /** The cases of a kasset (cases.xml marks each with a kasset_guid attribute, not sent). */
    private void cases(Exchange ex, Accounts.User user) throws IOException {
        String guid = ex.parts[1];
        if (kasset(guid, user) == null) {
            ex.error(404, "No kasset " + guid);
            return;
        }
        List<Element> found = new ArrayList<>();
        for (Element c : cases) {
            if (c.getAttribute("kasset_guid").equals(guid)) {
                found.add(c);
            }
        }
        ex.xml(XmlUtil.listAnswer("cases", found));
    }

    private int chunkCount() {
        return (inventory.size() + chunkSize - 1) / chunkSize;
    }

    /**
     * {@code <response><inventory><version/><count/><chunks><chunk><url/></chunk>...} with
     * absolute, signed chunk URLs (the app adds no credentials to them).
     */
    private void inventory(Exchange ex, Accounts.User user) throws IOException {
        Element root = XmlUtil.root("response");
        Element inv = XmlUtil.add(root, "inventory");
        boolean mine = inventoryCustomer == user.customerId;
        XmlUtil.add(inv, "version", mine ? inventoryVersion : "0");
        XmlUtil.add(inv, "count", String.valueOf(mine ? inventory.size() : 0));
        Element chunks = XmlUtil.add(inv, "chunks");
        String token = server.accounts.tokenOf(user);
        for (int i = 1; mine && i <= chunkCount(); i++) {
            String path = "/mobile_inventories/" + inventoryVersion + "/chunks/" + i + "/data";
            XmlUtil.add(XmlUtil.add(chunks, "chunk"), "url",
                    server.baseUrl() + path.substring(1) + "?sig=" + Accounts.sign(token, path));
        }
        ex.xml(XmlUtil.serialize(root));
    }

    private void chunk(Exchange ex, Accounts.User none) throws IOException {
        if (!server.accounts.signatureValid(ex.path, ex.param("sig"))) {
            ex.error(403, "Link signature does not match");
            return;
        }
        int n = Integer.parseInt(ex.parts[1]);
        if (!ex.parts[0].equals(inventoryVersion) || n < 1 || n > chunkCount()) {
            ex.error(404, "No chunk " + n + " of inventory version " + ex.parts[0]);
            return;
        }
        int from = (n - 1) * chunkSize;
        ex.xml(XmlUtil.listAnswer("kassets", inventory.subList(from, Math.min(from + chunkSize, inventory.size()))));
    }
}

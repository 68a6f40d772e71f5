// Stand-in helper: reads the seed XML files and writes the compact XML answers the app's parsers read.
package com.lanveria.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers. Documents are parsed without whitespace-only text nodes so that what is copied
 * into an answer is compact (the profile reader takes every child node as a key).
 */
final class XmlUtil {

    private XmlUtil() {
    }

    static Document parse(byte[] bytes) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringComments(true);
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(bytes));
            strip(doc.getDocumentElement());
            return doc;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Bad XML: " + e.getMessage(), e);
        }
    }

    static Document parse(Path file) throws IOException {
        return parse(Files.readAllBytes(file));
    }

    static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Removes comments and whitespace-only text nodes below the element. */
    private static void strip(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.COMMENT_NODE
                    || (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()
                    && hasElementSibling(node))) {
                node.removeChild(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                strip(child);
            }
            child = next;
        }
    }

    private static boolean hasElementSibling(Node parent) {
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    /** Direct child elements, all or only those with the given name (null = all). */
    static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        if (parent == null) {
            return out;
        }
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Text of the first direct child with that name, "" when absent. */
    static String text(Element parent, String name) {
        Element c = child(parent, name);
        return c == null ? "" : c.getTextContent().trim();
    }

    static Element add(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElement(name);
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }

    static Element add(Element parent, String name) {
        return add(parent, name, null);
    }

    /** Copies a seed element into the answer document, dropping its attributes (data-only markers). */
    static Element copyInto(Element parent, Element source) {
        Element copy = (Element) parent.getOwnerDocument().importNode(source, true);
        dropAttributes(copy);
        parent.appendChild(copy);
        return copy;
    }

    private static void dropAttributes(Element e) {
        while (e.getAttributes().getLength() > 0) {
            e.removeAttribute(e.getAttributes().item(0).getNodeName());
        }
        for (Element c : children(e, null)) {
            dropAttributes(c);
        }
    }

    /** Starts an answer document with the given root element. */
    static Element root(String name) {
        Document doc = newDocument();
        Element root = doc.createElement(name);
        doc.appendChild(root);
        return root;
    }

    static String serialize(Document doc) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty(OutputKeys.INDENT, "no");
            doc.setXmlStandalone(true);
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String serialize(Element root) {
        return serialize(root.getOwnerDocument());
    }

    /** A list answer: {@code <response><LIST>items</LIST></response>}, items at depth 3. */
    static String listAnswer(String listName, List<Element> items) {
        Element root = root("response");
        Element list = add(root, listName);
        for (Element item : items) {
            copyInto(list, item);
        }
        return serialize(root);
    }

    static String errors(String... messages) {
        Element root = root("errors");
        for (String m : messages) {
            add(root, "error", m);
        }
        return serialize(root);
    }
}

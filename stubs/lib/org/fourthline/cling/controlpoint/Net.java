// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The HTTP, XML and SOAP work of the control point.
 */
class Net {

    static final int TIMEOUT_MS = 10000;

    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            return factory.newDocumentBuilder().parse(in);
        } finally {
            in.close();
        }
    }

    static Document parse(String xml) throws Exception {
        return parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Text of the first direct child element with this local name, trimmed; null when absent.
     */
    static String childText(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    static Element child(Element parent, String name) {
        for (Element e : children(parent)) {
            if (name.equals(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        if (parent == null) {
            return list;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        return c;
    }

    /**
     * Fetches and reads a root device description: type, names and the services with their URLs
     * resolved against URLBase or the description's own location. The UDN is the one the search gave.
     */
    static RemoteDevice describe(URL location, String udn) throws Exception {
        HttpURLConnection c = open(location);
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + c.getResponseCode() + " for " + location);
        }
        Element root = parse(c.getInputStream()).getDocumentElement();
        String base = childText(root, "URLBase");
        URL baseUrl = base != null && !base.isEmpty() ? new URL(base) : location;
        Element device = child(root, "device");
        DeviceType type = device == null ? null : DeviceType.valueOf(childText(device, "deviceType"));
        if (type == null) {
            throw new IOException("No valid deviceType in " + location);
        }
        List<Service> services = new ArrayList<>();
        // Only the root device's own serviceList is read here. Embedded devices under deviceList
        // and icons are skipped, whereas cling's control point builds both from the description.
        // No service description (SCPD) is fetched either, so services carry no action or
        // state-variable metadata.
        for (Element s : children(child(device, "serviceList"))) {
            ServiceType serviceType = ServiceType.valueOf(childText(s, "serviceType"));
            String control = childText(s, "controlURL");
            String event = childText(s, "eventSubURL");
            if (serviceType != null && control != null) {
                services.add(new Service(serviceType, new URL(baseUrl, control),
                        event == null || event.isEmpty() ? null : new URL(baseUrl, event)));
            }
        }
        DeviceDetails details = new DeviceDetails(childText(device, "friendlyName"),
                childText(device, "manufacturer"), childText(device, "modelName"), childText(device, "modelNumber"));
        return new RemoteDevice(udn, type, details, services);
    }

    /**
     * Sends the action and stores its output arguments; null on success, else the failure.
     */
    static UpnpResponse soap(ActionInvocation invocation) throws IOException {
        String type = invocation.getService().getServiceType().toString();
        String action = invocation.getActionName();
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
        body.append("<u:").append(action).append(" xmlns:u=\"").append(type).append("\">");
        for (Map.Entry<String, String> arg : invocation.getInput().entrySet()) {
            body.append('<').append(arg.getKey()).append('>').append(escape(arg.getValue()))
                    .append("</").append(arg.getKey()).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");

        HttpURLConnection c = open(invocation.getService().getControlURL());
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        Element envelope = null;
        try {
            envelope = in == null ? null : parse(in).getDocumentElement();
        } catch (Exception e) {
            if (code == HttpURLConnection.HTTP_OK) {
                return new UpnpResponse(code, "Invalid response: " + e.getMessage());
            }
        }
        if (code == HttpURLConnection.HTTP_OK && envelope != null) {
            NodeList found = envelope.getElementsByTagNameNS("*", action + "Response");
            if (found.getLength() == 0) {
                return new UpnpResponse(code, "No " + action + "Response in answer");
            }
            // Each child element of the response is stored as an output argument under its local
            // name, as raw text. Cling instead matches outputs against the action's declared
            // arguments and converts them to typed values.
            for (Element out : children((Element) found.item(0))) {
                invocation.setOutput(out.getLocalName(), out.getTextContent());
            }
            return null;
        }
        String errorCode = envelope == null ? null : firstText(envelope, "errorCode");
        String errorDescription = envelope == null ? null : firstText(envelope, "errorDescription");
        return new UpnpResponse(code, errorCode != null
                ? errorCode + " " + (errorDescription == null ? "" : errorDescription) : c.getResponseMessage());
    }

    private static String firstText(Element e, String localName) {
        NodeList l = e.getElementsByTagNameNS("*", localName);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    /**
     * A body-less request with a method HttpURLConnection refuses (SUBSCRIBE, UNSUBSCRIBE). Returns the
     * answer's headers in lower case, and its status code under ":status".
     */
    static Map<String, String> request(String method, URL url, String... headers) throws IOException {
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(url.getHost(), port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            StringBuilder req = new StringBuilder(method).append(' ')
                    .append(url.getFile().isEmpty() ? "/" : url.getFile()).append(" HTTP/1.1\r\n")
                    .append("HOST: ").append(url.getHost()).append(':').append(port).append("\r\n");
            for (int i = 0; i + 1 < headers.length; i += 2) {
                req.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
            }
            req.append("Content-Length: 0\r\nConnection: close\r\n\r\n");
            socket.getOutputStream().write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
            Map<String, String> head = readHead(socket.getInputStream());
            String[] status = head.get(":start").split(" ");
            head.put(":status", status.length > 1 ? status[1] : "0");
            return head;
        }
    }

    /**
     * Reads an HTTP message head: the start line under ":start" and the headers in lower case.
     */
    static Map<String, String> readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        int last4 = 0;
        while ((b = in.read()) != -1) {
            buf.write(b);
            last4 = (last4 << 8) | b;
            if (last4 == 0x0d0a0d0a) {
                break;
            }
        }
        String[] lines = new String(buf.toByteArray(), StandardCharsets.ISO_8859_1).split("\r\n");
        Map<String, String> head = new HashMap<>();
        head.put(":start", lines[0]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                head.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
        }
        return head;
    }

    /**
     * The local address this host would use to reach the given URL. No packet is sent.
     */
    static InetAddress localAddressFor(URL url) throws IOException {
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(InetAddress.getByName(url.getHost()), url.getPort() == -1 ? 80 : url.getPort());
            return probe.getLocalAddress();
        }
    }
}

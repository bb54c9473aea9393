// Stand-in for the sign-in web service (SOAP 1.1 over HTTPS), which is also the licence check: a plain program on
// loopback that refuses every licence and every SMS code.
//
//   java stubs/server/LoginServer.java <port> <keystore.p12> <password> [--method 0|1]
//
// Endpoint /WS_OUTDOOR_WEB/awws/WS_OutDoor.awws, namespace urn:WS_OutDoor; each answer's return value is a JSON string:
//   APPS_CheckEnregistrement   -> Status OK, Method 0 (licence, the default) or 1 (SMS code), Serveur = this server
//   APPS_EnregistrementParSMS  -> Status OK when sSMS is empty (the "send me a code" step), else Status KO
//   APPS_Enregistrement        -> Status KO
//   GEN_RegisterEx             -> a token (plain string); "Invalid token" is never answered
// Each request is printed. From a test: new LoginServer(0, keystore, password, options...), getPort(), requests, close().

package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LoginServer implements Closeable {

    public static final String PATH = "/WS_OUTDOOR_WEB/awws/WS_OutDoor.awws";
    private static final String NAMESPACE = "urn:WS_OutDoor";

    // Requests received, as "<function> {name=value, ...}"
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpsServer server;
    private final String method;

    public LoginServer(int port, String keystore, String password, String... options) throws Exception {
        method = options.length > 1 && options[0].equals("--method") ? options[1] : "0";

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String function;
        Map<String, String> params = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
            Element call = firstElement(envelope.getElementsByTagNameNS("*", "Body").item(0));
            function = call.getLocalName();
            for (Element param = firstElement(call); param != null; param = nextElement(param)) {
                params.put(param.getLocalName(), param.getTextContent());
            }
        } catch (Exception e) {
            System.out.println("bad request: " + new String(body, StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        requests.add(function + " " + params);
        System.out.println("<- " + function + " " + params);

        String host = exchange.getRequestHeaders().getFirst("Host");
        String result;
        switch (function) {
            case "APPS_CheckEnregistrement":
                result = "{\"Status\":\"OK\",\"Message\":\"\",\"Method\":\"" + method + "\",\"Serveur\":\""
                        + (host != null ? host : "127.0.0.1:" + getPort()) + "\",\"SerialNumber\":\"\"}";
                break;
            case "APPS_EnregistrementParSMS":
                result = params.getOrDefault("sSMS", "").isEmpty()
                        ? "{\"Status\":\"OK\",\"Message\":\"\"}"
                        : "{\"Status\":\"KO\",\"Message\":\"Code refused by the stand-in server\"}";
                break;
            case "APPS_Enregistrement":
                result = "{\"Status\":\"KO\",\"Message\":\"Licence refused by the stand-in server\"}";
                break;
            case "GEN_RegisterEx":
                result = "stand-in-token";
                break;
            default:
                result = "{\"Status\":\"KO\",\"Message\":\"Unknown function " + function + "\"}";
        }
        System.out.println("-> " + result);

        String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<SOAP-ENV:Body><ns:" + function + "Response xmlns:ns=\"" + NAMESPACE + "\">"
                + "<return xsi:type=\"xsd:string\">" + escape(result) + "</return>"
                + "</ns:" + function + "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Element firstElement(Node parent) {
        Node node = parent.getFirstChild();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static Element nextElement(Node previous) {
        Node node = previous.getNextSibling();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws Exception {
        String[] options = java.util.Arrays.copyOfRange(args, 3, args.length);
        LoginServer server = new LoginServer(Integer.parseInt(args[0]), args[1], args[2], options);
        System.out.println("sign-in service stand-in on https://127.0.0.1:" + server.getPort() + PATH + " (method " + server.method + ")");
    }
}

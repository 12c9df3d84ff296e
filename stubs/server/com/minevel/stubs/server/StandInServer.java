/* Stand-in for the app's backend (xAction endpoint and file host): serves files from a data folder, answers xActions from xaction/<act>.xml, and logs every request to log.txt. */
package com.minevel.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private static final Pattern DISPOSITION = Pattern.compile("(name|filename)=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private final HttpServer server;
    private final File dataDir;

    private StandInServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    // Port 0 picks a free port (see port())
    public static StandInServer start(int port, File dataDir) throws IOException {
        StandInServer standIn = new StandInServer(port, dataDir);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public File log() {
        return new File(dataDir, "log.txt");
    }

    public static void main(String[] args) throws IOException {
        StandInServer standIn = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in server on http://127.0.0.1:" + standIn.port() + "/ serving " + standIn.dataDir);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> fields = new TreeMap<String, String>();
            parseQuery(exchange.getRequestURI().getRawQuery(), fields);
            if (exchange.getRequestMethod().equals("POST")) {
                StringBuilder line = new StringBuilder("POST");
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (type.startsWith("multipart/form-data"))
                    parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), fields);
                else
                    parseQuery(new String(body, StandardCharsets.UTF_8), fields);
                String act = fields.remove("act");
                line.append(act != null ? " act=" + act : " " + path);
                for (Map.Entry<String, String> field : fields.entrySet())
                    line.append(' ').append(field.getKey()).append('=').append(field.getValue());
                log(line.toString());
                // a posted screen request (no act, or act=getfile) is answered with the screen file
                File screen = file("getfile".equals(act) ? fields.get("path") : path);
                if ((act == null || act.equals("getfile")) && screen != null && screen.isFile())
                    send(exchange, 200, Files.readAllBytes(screen.toPath()), screen.getName());
                else {
                    File answer = act == null ? null : file("xaction/" + act + ".xml");
                    send(exchange, 200, answer != null && answer.isFile() ? Files.readAllBytes(answer.toPath()) : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r/>\n".getBytes(StandardCharsets.UTF_8), "r.xml");
                }
            } else {
                String query = exchange.getRequestURI().getRawQuery();
                log(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + (query != null ? "?" + query : ""));
                File file = file("getfile".equals(fields.get("act")) ? fields.get("path") : path);
                if (file != null && file.isFile())
                    send(exchange, 200, Files.readAllBytes(file.toPath()), file.getName());
                else
                    send(exchange, 404, new byte[0], null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0], null);
        }
    }

    // The file at a path under dataDir, or null for a path outside it
    private File file(String path) throws IOException {
        if (path == null)
            return null;
        File file = new File(dataDir, path.replaceFirst("^/+", "")).getCanonicalFile();
        return file.toPath().startsWith(dataDir.toPath()) ? file : null;
    }

    private static void parseQuery(String query, Map<String, String> fields) {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).replace("\r", "\\r").replace("\n", "\\n"));
        }
    }

    // Text parts become fields; file parts are saved under uploads/ and logged by their saved name as k=@name
    private void parseMultipart(byte[] body, String boundary, Map<String, String> fields) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("(\r\n)?--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            String name = null, filename = null;
            Matcher m = DISPOSITION.matcher(part.substring(0, split));
            while (m.find())
                if (m.group(1).equalsIgnoreCase("name"))
                    name = m.group(2);
                else
                    filename = m.group(2);
            if (name == null)
                continue;
            byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
            if (filename != null) {
                File uploads = new File(dataDir, "uploads");
                uploads.mkdirs();
                File saved = Files.createTempFile(uploads.toPath(), "", "-" + filename.replaceAll("[^A-Za-z0-9._-]", "_")).toFile();
                Files.write(saved.toPath(), content);
                fields.put(name, "@" + saved.getName());
            } else
                fields.put(name, new String(content, StandardCharsets.UTF_8).replace("\r", "\\r").replace("\n", "\\n"));
        }
    }

    private synchronized void log(String line) throws IOException {
        Files.write(log().toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String name) throws IOException {
        String type = name == null ? null : URLConnection.guessContentTypeFromName(name);
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

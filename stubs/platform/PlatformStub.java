/*
 * Stand-in for the counselling platform's server, which can't be had here: a small HTTP server with
 * only the endpoints that the app's Java code calls (logout and the two profile upload interfaces).
 * It is not the platform. Start it with: java platform.PlatformStub PORT UPLOAD_DIR (see README.md).
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlatformStub {

    private final HttpServer server;
    private final File uploadDir;
    private final PrintStream log;

    public PlatformStub(int port, File uploadDir, PrintStream log) throws IOException {
        this.uploadDir = uploadDir;
        this.log = log;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/platform/server/login/mobileLogout.php", this::logout);
        server.createContext("/platform/server/counsellor/profile/interface.php", exchange -> upload(exchange, "counsellor"));
        server.createContext("/platform/server/volontary/profile/interface.php", exchange -> upload(exchange, "volontary"));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PlatformStub stub = new PlatformStub(Integer.parseInt(args[0]), new File(args[1]), System.out);
        System.out.println("Platform stub at " + stub.baseUrl() + ", uploads in " + args[1]);
    }

    // Form fields emailLogin and token: SUCCESS when an email is given
    private void logout(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        String email = form.get("emailLogin");
        String result = email == null || email.isEmpty() ? "ERROR" : "SUCCESS";
        reply(exchange, "emailLogin=" + email + " token=" + form.get("token"), result);
    }

    // Multipart fields action, type, user_id and file: the file is kept in UPLOAD_DIR/area/user_id/type/
    private void upload(HttpExchange exchange, String area) throws IOException {
        Map<String, String> fields = new HashMap<>();
        FileItem file = null;
        try {
            for (FileItem item : parse(exchange)) {
                if (item.isFormField()) {
                    fields.put(item.getFieldName(), item.getString("UTF-8"));
                } else if (item.getFieldName().equals("file")) {
                    file = item;
                }
            }
        } catch (FileUploadException e) {
            reply(exchange, "unreadable multipart body: " + e.getMessage(), "ERROR");
            return;
        }
        String detail = "action=" + fields.get("action") + " type=" + fields.get("type") + " user_id=" + fields.get("user_id");
        if (!"uploadFileMobile".equals(fields.get("action")) || file == null || file.getSize() == 0) {
            reply(exchange, detail + " refused", "ERROR");
            return;
        }
        File folder = new File(uploadDir, area + "/" + fields.get("user_id") + "/" + fields.get("type"));
        folder.mkdirs();
        File stored = new File(folder, new File(file.getName()).getName());
        Files.write(stored.toPath(), file.get());
        reply(exchange, detail + " stored " + stored.getPath() + " (" + file.getSize() + " bytes)", "SUCCESS");
    }

    private List<FileItem> parse(final HttpExchange exchange) throws FileUploadException {
        return new FileUpload(new DiskFileItemFactory()).parseRequest(new RequestContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return exchange.getRequestHeaders().getFirst("Content-Type");
            }

            @Deprecated
            public int getContentLength() {
                String length = exchange.getRequestHeaders().getFirst("Content-Length");
                return length == null ? -1 : Integer.parseInt(length);
            }

            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        });
    }

    private void reply(HttpExchange exchange, String detail, String result) throws IOException {
        log.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + detail + " -> " + result);
        byte[] body = ("{\"result\":\"" + result + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

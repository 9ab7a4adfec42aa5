/*
 * STAND-IN: the web application that receives the uploads, for runs and tests on this machine.
 * It saves each file part into a folder (a piece whose Content-Range starts after 0 is appended),
 * prints every request on stdout, may ask for Basic authentication, and answers 200.
 * Usage: java local.UploadServer port folder [user:password]
 */
package local;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.List;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UploadServer implements HttpHandler {
    /** Where the requests are printed */
    public static PrintStream out = System.out;

    private File folder;
    private String credentials;

    public UploadServer(File folder, String credentials) {
        this.folder = folder;
        this.credentials = credentials;
    }

    public static HttpServer start(int port, File folder, String credentials) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new UploadServer(folder, credentials));
        server.start();
        out.println("Listening on port " + server.getAddress().getPort() + ", saving into " + folder.getAbsolutePath());
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : null);
    }

    public void handle(final HttpExchange exchange) throws IOException {
        try {
            StringBuilder line = new StringBuilder();
            line.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI().getPath());
            if (exchange.getRequestURI().getRawQuery() != null) {
                line.append(" query: ").append(exchange.getRequestURI().getRawQuery());
            }
            String expected = credentials == null ? null : "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8"));
            if (expected != null && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                out.println(line + " -> 401");
                readAll(exchange.getRequestBody());
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"upload\"");
                answer(exchange, 401, "Unauthorized");
                return;
            }
            List cookies = exchange.getRequestHeaders().get("Cookie");
            if (cookies != null) {
                line.append(" cookies: ").append(cookies);
            }
            final String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                String range = exchange.getRequestHeaders().getFirst("Content-Range");
                boolean append = range != null && Long.parseLong(range.substring(6, range.indexOf('-'))) > 0;
                FileUpload upload = new FileUpload();
                upload.setHeaderEncoding("UTF-8");
                FileItemIterator items = upload.getItemIterator(new RequestContext() {
                    public String getCharacterEncoding() {
                        return null;
                    }

                    public String getContentType() {
                        return type;
                    }

                    public int getContentLength() {
                        return -1;
                    }

                    public InputStream getInputStream() {
                        return exchange.getRequestBody();
                    }
                });
                while (items.hasNext()) {
                    FileItemStream item = items.next();
                    byte[] data = readAll(item.openStream());
                    if (item.isFormField()) {
                        line.append(" field ").append(item.getFieldName()).append('=').append(new String(data, "UTF-8"));
                    } else {
                        File file = new File(folder, new File(item.getName()).getName());
                        OutputStream os = new FileOutputStream(file, append);
                        try {
                            os.write(data);
                        } finally {
                            os.close();
                        }
                        line.append(" file ").append(item.getFieldName()).append('=').append(file.getName())
                                .append(" (").append(data.length).append(" bytes").append(range != null ? ", " + range : "").append(')');
                    }
                }
            } else {
                String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
                if (body.length() > 0) {
                    String[] pairs = body.split("&");
                    for (int i = 0; i < pairs.length; i++) {
                        line.append(" field ").append(URLDecoder.decode(pairs[i], "UTF-8"));
                    }
                }
            }
            out.println(line);
            answer(exchange, 200, "OK");
        } catch (Exception e) {
            out.println("Error: " + e);
            answer(exchange, 500, e.toString());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

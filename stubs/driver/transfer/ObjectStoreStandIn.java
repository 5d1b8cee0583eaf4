/*
 * Stand-in for the object storage service (the S3-like store the transfer's OSS endpoint names):
 * HTTPS on 127.0.0.1:<free port> (certificate cloudapi/standin.p12, trusted once CloudApiStandIn
 * has set the trust store), objects kept as files under root/<bucket>/<key>. Path-style requests
 * as the client stand-in sends them: PUT object, multipart (POST ?uploads, PUT ?partNumber=&uploadId=,
 * GET ?uploadId= lists "part size" lines, POST ?uploadId= completes), HEAD, GET with Range.
 * Requests without STS credentials (Authorization "OSS ak:sig" and x-oss-security-token) get 403.
 */
package transfer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Keeps each object as a file at root/<bucket>/<key> and each multipart upload's parts as numbered
 * files under root/.uploads/<id>, which are joined in part-number order on completion; each
 * request line goes to requests before the credential check, so refused calls are recorded too.
 */
public class ObjectStoreStandIn implements AutoCloseable {
    public final File root;
    /** "METHOD path?query" of each request served. */
    public final CopyOnWriteArrayList<String> requests = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public ObjectStoreStandIn(File root) throws Exception {
        this.root = root;
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File("stubs/driver/cloudapi/standin.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port to put in the OSS endpoint. */
    public String hostPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public File objectFile(String bucket, String key) {
        return new File(new File(root, bucket), key);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        String path = ex.getRequestURI().getPath().substring(1);
        requests.add(ex.getRequestMethod() + " " + path + (query.isEmpty() ? "" : "?" + query));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = ex.getRequestHeaders().getFirst("x-oss-security-token");
        byte[] body = readAll(ex.getRequestBody());
        try {
            // Only the header's prefix and the token's presence are checked; the signature is
            // never verified, unlike the real service, which rejects a wrong signature.
            if (auth == null || !auth.startsWith("OSS ") || token == null || token.isEmpty()) {
                reply(ex, 403, "AccessDenied", "missing STS credentials".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File object = new File(root, path);
            String uploadId = param(query, "uploadId");
            File parts = uploadId == null ? null : new File(root, ".uploads/" + uploadId);
            switch (ex.getRequestMethod()) {
                case "PUT":
                    if (uploadId != null) {
                        if (!parts.isDirectory()) {
                            reply(ex, 404, "NoSuchUpload", new byte[0]);
                            return;
                        }
                        Files.write(new File(parts, param(query, "partNumber")).toPath(), body);
                    } else {
                        object.getParentFile().mkdirs();
                        Files.write(object.toPath(), body);
                    }
                    // Answers with a random UUID as the body, where the real service sends an ETag
                    // header and an empty body.
                    reply(ex, 200, null, UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                    return;
                case "POST":
                    if (query.equals("uploads")) {
                        String id = UUID.randomUUID().toString();
                        new File(root, ".uploads/" + id).mkdirs();
                        // The upload id goes out as plain text, not in the XML document the real
                        // service returns.
                        reply(ex, 200, null, id.getBytes(StandardCharsets.UTF_8));
                    } else if (parts != null && parts.isDirectory()) {
                        object.getParentFile().mkdirs();
                        File[] files = parts.listFiles();
                        // Completion joins every stored part and ignores the part list in the
                        // request body, which the real service follows.
                        Arrays.sort(files, (a, b) -> Integer.parseInt(a.getName()) - Integer.parseInt(b.getName()));
                        try (OutputStream out = Files.newOutputStream(object.toPath())) {
                            for (File part : files) {
                                Files.copy(part.toPath(), out);
                                part.delete();
                            }
                        }
                        parts.delete();
                        reply(ex, 200, null, new byte[0]);
                    } else {
                        reply(ex, 404, "NoSuchUpload", new byte[0]);
                    }
                    return;
                case "GET":
                    if (uploadId != null) {
                        StringBuilder list = new StringBuilder();
                        File[] files = parts.isDirectory() ? parts.listFiles() : new File[0];
                        for (File part : files) {
                            list.append(part.getName()).append(' ').append(part.length()).append('\n');
                        }
                        reply(ex, 200, null, list.toString().getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    if (!object.isFile()) {
                        reply(ex, 404, "NoSuchKey", new byte[0]);
                        return;
                    }
                    long from = 0;
                    long to = object.length() - 1;
                    String range = ex.getRequestHeaders().getFirst("Range");
                    if (range != null) {
                        String[] r = range.substring("bytes=".length()).split("-");
                        from = Long.parseLong(r[0]);
                        to = Math.min(to, Long.parseLong(r[1]));
                    }
                    byte[] slice = new byte[(int) (to - from + 1)];
                    try (RandomAccessFile in = new RandomAccessFile(object, "r")) {
                        in.seek(from);
                        in.readFully(slice);
                    }
                    reply(ex, range == null ? 200 : 206, null, slice);
                    return;
                case "HEAD":
                    if (!object.isFile()) {
                        ex.sendResponseHeaders(404, -1);
                    } else {
                        ex.getResponseHeaders().add("Content-Length", Long.toString(object.length()));
                        ex.sendResponseHeaders(200, -1);
                    }
                    ex.close();
                    return;
                default:
                    reply(ex, 405, "MethodNotAllowed", new byte[0]);
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "InternalError", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String param(String query, String name) {
        for (String kv : query.split("&")) {
            if (kv.startsWith(name + "=")) {
                return kv.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static void reply(HttpExchange ex, int status, String errorCode, byte[] body) throws IOException {
        if (errorCode != null) {
            ex.getResponseHeaders().add("x-oss-ec", errorCode);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}

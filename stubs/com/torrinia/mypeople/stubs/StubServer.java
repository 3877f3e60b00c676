/*
 * Stand-in for the app's server, which cannot be had here: a small working replacement that the
 * start and the tests run in-process on a free loopback port. One endpoint, POST api/, whose
 * "request" field holds {"method", "params"}, as network/MyPeopleApi and network/ControlerApi send
 * it; the photos it keeps are served back under photos/.
 */
package com.torrinia.mypeople.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {
    /** One upload: the request's params (user id, filter key, device model) and both images. */
    public static class Upload {
        public String[] params;
        public byte[] original;
        public byte[] filtered;
    }

    /** The uploads kept; the index is the photo's number in its addresses. */
    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    /** The users kept: their createNewUser params, by Facebook id. */
    public final Map<String, String[]> users = new ConcurrentHashMap<>();
    private final Map<String, String> userIds = new ConcurrentHashMap<>();
    private final AtomicInteger nextUserId = new AtomicInteger(1);
    private final HttpServer server;
    private final Gson gson = new Gson();

    private static class Request {
        String method;
        String[] params;
    }

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::api);
        server.createContext("/photos/", this::photo);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> fields = type.startsWith("multipart/form-data")
                ? multipart(body, type.substring(type.indexOf("boundary=") + 9)) : form(body);
        Request request = fields.containsKey("request")
                ? gson.fromJson(new String(fields.get("request"), StandardCharsets.UTF_8), Request.class) : null;
        String method = request == null ? "" : request.method;
        JsonObject answer = new JsonObject();
        switch (method) {
            case "user_photos/uploadFiles":
                if (!fields.containsKey("original_file") || !fields.containsKey("filtered_file")) {
                    answer = null;
                    break;
                }
                Upload upload = new Upload();
                upload.params = request.params;
                upload.original = fields.get("original_file");
                upload.filtered = fields.get("filtered_file");
                uploads.add(upload);
                String photo = url() + "photos/" + (uploads.size() - 1);
                JsonObject urls = new JsonObject();
                urls.addProperty("post_url", photo);
                urls.addProperty("filtered_image", photo + "/filtered");
                answer.add("response", urls);
                break;
            case "user_data/createNewUser":
                String facebookId = request.params[3];
                users.put(facebookId, request.params);
                answer.addProperty("response", userIds.computeIfAbsent(facebookId,
                        id -> String.valueOf(nextUserId.getAndIncrement())));
                break;
            case "user_data/deleteUserByFBId":
                boolean known = users.remove(request.params[0]) != null;
                userIds.remove(request.params[0]);
                answer.addProperty("response", String.valueOf(known));
                break;
            default:
                answer = null;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        answer.addProperty("result", 1);
        send(exchange, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** photos/N gives the filtered image of upload N, photos/N/original its original. */
    private void photo(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        int number = Integer.parseInt(path[2]);
        if (number >= uploads.size()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Upload upload = uploads.get(number);
        boolean original = path.length > 3 && path[3].equals("original");
        send(exchange, "image/jpeg", original ? upload.original : upload.filtered);
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, byte[]> form(byte[] body) throws IOException {
        Map<String, byte[]> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The parts of a multipart/form-data body, by their field name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> fields = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length() + 2;
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            int name = headers.indexOf("name=\"") + 6;
            String field = headers.substring(name, headers.indexOf('"', name));
            fields.put(field, text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            start = next + 2;
        }
        return fields;
    }
}

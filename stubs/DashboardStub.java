// Stand-in for the dashboard server, which can't be had here; it is not the real server. It keeps
// the batches that -dashboard posts and the files that -upload posts in a data folder, and at its
// start prints a token for its own address, as the dashboard's sign-in hands one to its users.
// Start after the build: java -cp target/algoQAUtil.jar stubs/DashboardStub.java [port] [data folder]

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bson.Document;

public class DashboardStub {
    static final String SECRET = "REPLACE_WITH_JWT_SIGNING_SECRET_OF_AT_LEAST_32_BYTES";
    static final Pattern FILE_PART = Pattern.compile("name=\"files\"; filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        Path data = Paths.get(args.length > 1 ? args[1] : "target/stub-data");
        Files.createDirectories(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/project/addBatchExeAndResult", ex -> answer(ex, 200, saveBatches(ex, data)));
        server.createContext("/algoAF/customUploadCodeFile", ex -> answer(ex, saveFiles(ex, data) ? 200 : 400, ""));
        server.start();
        String token = Jwts.builder().claim("userId", 1).claim("projectId", 1).claim("userName", "dashboard-user")
                .claim("baseUrl", "http://localhost:" + port)
                .signWith(Keys.hmacShaKeyFor(SECRET.getBytes(UTF_8)), SignatureAlgorithm.HS256).compact();
        System.out.println("Dashboard stand-in on http://localhost:" + port + ", data in " + data.toAbsolutePath());
        System.out.println("Token: " + token);
    }

    // Appends each batch, with its execution_result list, as one JSON line to batch_executions.jsonl.
    static String saveBatches(HttpExchange ex, Path data) throws IOException {
        try {
            List<Document> batches = Document.parse(new String(ex.getRequestBody().readAllBytes(), UTF_8))
                    .getList("batch_executions", Document.class);
            if (batches == null) {
                return "{\"ok\":false}";
            }
            StringBuilder lines = new StringBuilder();
            for (Document batch : batches) {
                lines.append(batch.toJson()).append('\n');
            }
            Files.writeString(data.resolve("batch_executions.jsonl"), lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return "{\"ok\":true}";
        } catch (RuntimeException e) {
            return "{\"ok\":false}";
        }
    }

    // Stores every multipart part named "files" under <data>/<projectId>/<filePath>/.
    static boolean saveFiles(HttpExchange ex, Path data) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = ex.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=") || !query.containsKey("filePath") || !query.containsKey("projectId")) {
            return false;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        Map<String, String> files = new LinkedHashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher name = FILE_PART.matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
            if (name.find()) {
                files.put(name.group(1), part.substring(headEnd + 4, part.length() - 2));
            }
        }
        if (files.isEmpty()) {
            return false;
        }
        Path folder = data.resolve(query.get("projectId")).resolve(query.get("filePath"));
        Files.createDirectories(folder);
        for (Map.Entry<String, String> file : files.entrySet()) {
            Files.write(folder.resolve(Paths.get(file.getKey()).getFileName()), file.getValue().getBytes(ISO_8859_1));
        }
        return true;
    }

    static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}

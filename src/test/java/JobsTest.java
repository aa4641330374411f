/*
 * Runs the program's command-line entry points end to end against DashboardStub, which is started
 * once in this JVM on a free port and writes whatever it receives under stub-data. Before each
 * test the output and project folders are deleted and a fresh signed settings file is written, so
 * every test starts from that state whatever earlier tests changed. Results are checked by reading
 * the server's batch log (one JSON line per batch) and its project folder, while run() swaps
 * System.in and System.out so prompts can be answered and console text asserted.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Dashboard.ReportZipper;
import Dashboard.getReport;
import Dashboard.index;
import Dashboard.mongoServer;
import Dashboard.readXML;
import Dashboard.statusDetails;
import Dashboard.upload;
import com.sun.net.httpserver.HttpServer;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;
import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of ../shared/jobs.md, run in surefire's working folder target/work against the stand-in. */
class JobsTest {
    /**
     * The tests that expect success rely on tokens signed with this value being accepted;
     * dashboardErrorPaths signs with an altered copy to get a token that is refused.
     */
    static final String SECRET = "REPLACE_WITH_JWT_SIGNING_SECRET_OF_AT_LEAST_32_BYTES";
    /**
     * This path is passed to the server as its data folder, so BATCHES and PROJECT name files it
     * writes; PROJECT is "7" because writeSettings puts projectId 7 in the token and the server
     * stores uploads under its data folder, then the project id.
     */
    static final Path DATA = Paths.get("stub-data").toAbsolutePath();
    static final Path BATCHES = DATA.resolve("batch_executions.jsonl");
    static final Path PROJECT = DATA.resolve("7");
    static String baseUrl;

    @BeforeAll
    static void startStandIn() throws IOException {
        // Binding port 0 makes the OS choose a free port; the socket is closed so the server can
        // bind that same number.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        baseUrl = "http://localhost:" + port;
        // DashboardStub.main returns once its HttpServer is started, and the server keeps
        // answering on its own threads for all tests; nothing here stops it.
        DashboardStub.main(new String[] {String.valueOf(port), DATA.toString()});
        // The upload tests use these two files by relative path, and stored() compares their
        // contents after upload.
        Files.writeString(Paths.get("a.txt"), "first file");
        Files.writeString(Paths.get("b.txt"), "second file");
    }

    @BeforeEach
    void cleanWorkFolder() throws IOException {
        // Clearing PROJECT lets the upload tests assert that nothing was sent; the batch log is
        // kept, so dashboard tests compare line counts before and after.
        delete(Paths.get("output"));
        delete(PROJECT);
        // Rewritten every time because dashboardErrorPaths leaves settings with another secret or
        // another server address.
        writeSettings(SECRET, baseUrl);
    }

    static void writeSettings(String secret, String url) throws IOException {
        // The claims userId 3, projectId 7 and userName tester reappear in the batch that
        // dashboardSavesTheRun checks, and baseUrl points the program at the server.
        String token = Jwts.builder().claim("userId", 3).claim("projectId", 7).claim("userName", "tester")
                .claim("baseUrl", url).signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8))).compact();
        Files.createDirectories(Paths.get("src/test/java"));
        Files.writeString(Paths.get("src/test/java/ApplicationSettings.xml"), "<Settings><Token>" + token + "</Token></Settings>");
    }

    /**
     * Builds output/<name>/ExtentReports/SparkReport/spark.html and PdfReport/x.pdf from the
     * classpath resources spark.html and x.pdf next to this class, and returns the absolute report
     * folder.
     */
    static Path sparkReport(String name) throws IOException {
        Path folder = Paths.get("output", name).toAbsolutePath();
        for (String file : new String[] {"SparkReport/spark.html", "PdfReport/x.pdf"}) {
            Path target = folder.resolve("ExtentReports").resolve(file);
            Files.createDirectories(target.getParent());
            try (InputStream in = JobsTest.class.getResourceAsStream(target.getFileName().toString())) {
                // Files.copy throws if the target exists, so reusing a report name needs output
                // deleted first, as dashboardErrorPaths does.
                Files.copy(in, target);
            }
        }
        return folder;
    }

    static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                // Reverse order puts each path after its children, so every directory is already
                // empty when File.delete reaches it; a failed delete only returns false and is
                // ignored.
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    static long batchCount() throws IOException {
        // Zero before the server has written its first batch, so counts still compare on a fresh
        // data folder.
        return Files.exists(BATCHES) ? Files.readAllLines(BATCHES).size() : 0;
    }

    static Set<String> stored(String folder) throws IOException {
        try (Stream<Path> files = Files.list(PROJECT.resolve(folder))) {
            // Name=content pairs in a set make the check independent of listing order; readString
            // rethrows unchecked because the lambda can't throw IOException.
            return files.map(p -> p.getFileName() + "=" + readString(p)).collect(Collectors.toSet());
        }
    }

    static String readString(Path path) {
        try {
            return Files.readString(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the action with the given standard input, handing out one line per read as a terminal does. */
    static String run(String input, Runnable action) {
        byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
        // available() reporting 0 and read() stopping after one line act like a console, so code
        // that reads System.in through a buffer takes only the current answer and later prompts
        // still find theirs.
        InputStream terminal = new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int available() {
                return 0;
            }

            @Override
            public synchronized int read(byte[] b, int off, int len) {
                int line = 0;
                while (pos + line < count && line < len && bytes[pos + line++] != '\n') { }
                // At the end of input line stays 0; asking for one byte lets super.read return -1
                // as end of stream.
                return super.read(b, off, Math.max(line, 1));
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        InputStream stdin = System.in;
        // Autoflush makes everything printed reach the buffer before it is turned into a string.
        System.setOut(new PrintStream(out, true));
        System.setIn(terminal);
        try {
            action.run();
        } finally {
            // Restored in finally so a throwing action doesn't leave later tests or JUnit writing
            // into the captured stream.
            System.setOut(stdout);
            System.setIn(stdin);
        }
        return out.toString();
    }

    static String main(String... args) {
        // Empty input means any prompt reached reads end of stream.
        return run("", () -> index.main(args));
    }

    @Test
    void usageAndHelp() {
        assertEquals("Usage: java -jar algoQAUtil.jar [options]\nUse 'java -jar algoQAUtil.jar -help' for more information.\n",
                main().replace("\r", ""));
        String help = main("-help");
        assertTrue(help.startsWith("algoQAUtil - A tool for dashboard.") && help.contains("-upload"));
        assertEquals(help, main("--help"));
    }

    @Test
    void dashboardSavesTheRun() throws IOException {
        Path folder = sparkReport("SparkReport_1");
        // These totals are static and shared by all tests, so they are zeroed to keep earlier
        // values out of this run's batch.
        statusDetails.passcount = 0;
        statusDetails.failcount = 0;
        long before = batchCount();

        assertTrue(main("-dashboard").contains("Data inserted to database successfully!"));

        List<String> lines = Files.readAllLines(BATCHES);
        assertEquals(before + 1, lines.size());
        Document batch = Document.parse(lines.get(lines.size() - 1));
        // The first seven values come from the spark.html resource; user id 3, project id 7 and
        // "tester" come from the token claims.
        assertEquals(List.of(1, 2, 3, "Login Regression", "00:01:23:456", "2026-12-16 10:00:00", "2026-12-16 10:00:10", 3, 7, "tester"),
                List.of(batch.get("total_pass"), batch.get("total_fail"), batch.get("total_scenarios"), batch.get("batch_name"),
                        batch.get("elapse_time"), batch.get("execution_start_time"), batch.get("execution_end_time"),
                        batch.get("user_id"), batch.get("project_id"), batch.get("user_name")));
        // Each result becomes id|tags|status|comments; a passing test has empty comments, so its
        // entry ends with "|".
        List<String> results = batch.getList("execution_result", Document.class).stream()
                .map(r -> String.join("|", r.getString("testcase_id"), r.getString("tags"), r.getString("status"), r.getString("comments")))
                .collect(Collectors.toList());
        assertEquals(List.of("@test001|[@smoke]|Pass|",
                "@test002|[@regression]|Fail|Password was not accepted", "@test003|[@regression, @locked]|Fail|Account is locked"),
                results);

        List<String> names;
        try (Stream<Path> files = Files.list(folder)) {
            names = files.map(p -> p.getFileName().toString()).filter(n -> !n.equals("ExtentReports")).collect(Collectors.toList());
        }
        // After posting, the report folder holds exactly one new entry, a zip named
        // Report_<projectId>_<14 digits>.zip, whose entries are the two report files without their
        // folders.
        assertEquals(1, names.size());
        assertTrue(names.get(0).matches("Report_7_\\d{14}\\.zip"), names.get(0));
        try (ZipFile zip = new ZipFile(folder.resolve(names.get(0)).toFile())) {
            assertEquals(Set.of("spark.html", "x.pdf"), zip.stream().map(e -> e.getName()).collect(Collectors.toSet()));
        }
    }

    @Test
    void dashboardErrorPaths() throws IOException {
        // Each failure below must leave the batch count unchanged: no output folder, a token with
        // another secret, a test whose tag block is removed, and a server that answers with ok
        // false.
        long before = batchCount();
        main("-dashboard");
        assertEquals(before, batchCount(), "no output folder posts nothing");

        sparkReport("SparkReport_1");
        writeSettings(SECRET.replace("32", "64"), baseUrl);
        main("-dashboard");
        assertEquals(before, batchCount(), "a token signed with another secret is refused");

        writeSettings(SECRET, baseUrl);
        delete(Paths.get("output"));
        Path html = sparkReport("SparkReport_1").resolve("ExtentReports/SparkReport/spark.html");
        Files.writeString(html, Files.readString(html).replace("<div>[@smoke]</div>", ""));
        main("-dashboard");
        assertEquals(before, batchCount(), "a test without tags sends no partial results");

        delete(Paths.get("output"));
        sparkReport("SparkReport_1");
        // This server answers every path with status 200 and {"ok":false}, so the failure message
        // must come from the JSON body rather than the status; it is stopped in finally to free
        // its port.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("{\"ok\":false}".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        refusing.start();
        try {
            writeSettings(SECRET, "http://localhost:" + refusing.getAddress().getPort());
            String out = main("-dashboard");
            assertTrue(out.contains("Failed to insert data to database."), out);
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    void uploadToUtilityThroughThePrompts() throws IOException {
        // The spaces around the comma show that paths are trimmed; "Y" answers the first
        // destination question, which sends the files to the Utility folder of project 7.
        String out = run("a.txt , b.txt\nY\n", () -> index.main(new String[] {"-upload"}));
        assertTrue(out.contains("File uploaded successfully!!!"), out);
        assertEquals(Set.of("a.txt=first file", "b.txt=second file"), stored("Utility"));
    }

    @Test
    void uploadChoices() throws IOException {
        String[] files = {"a.txt", "b.txt"};
        // "N","N" and an invalid "X" both send nothing, while "N" then "Y" further down chooses
        // the script-generation common folder.
        run("N\nN\n", () -> upload.multipleFileUpload(files, 3, 7, baseUrl));
        run("X\n", () -> upload.multipleFileUpload(files, 3, 7, baseUrl));
        assertFalse(Files.exists(PROJECT), "N,N and an invalid answer send nothing");

        assertTrue(run("N\nY\n", () -> upload.multipleFileUpload(files, 3, 7, baseUrl)).contains("File uploaded successfully!!!"));
        assertEquals(Set.of("a.txt=first file", "b.txt=second file"),
                stored("Custom_ScriptGeneration-JAVA selenium/AlgoAFScript/src/test/java/common"));
    }

    @Test
    void uploadRefusesBadPathsBeforeSending() {
        // A blank line, a missing file and a directory are each rejected, and PROJECT still not
        // existing shows that all paths are checked before any request is made.
        assertTrue(run("  \n", () -> upload.main(new String[0])).contains("Error: No file paths provided."));
        assertTrue(run("a.txt,missing.txt\nY\n", () -> upload.main(new String[0])).contains("Error: Invalid file path - missing.txt"));
        assertTrue(run("a.txt,output\nY\n", () -> upload.main(new String[0])).contains("Error: Invalid file path - output"));
        assertFalse(Files.exists(PROJECT));
    }

    @Test
    void packingNeedsThePdf() throws IOException {
        Path folder = sparkReport("SparkReport_1");
        // Without the PdfReport folder packing reports false and leaves no zip behind.
        delete(folder.resolve("ExtentReports/PdfReport"));
        assertFalse(ReportZipper.createReportAndZip(folder.toString()));
        try (Stream<Path> files = Files.list(folder)) {
            assertTrue(files.noneMatch(p -> p.toString().endsWith(".zip")));
        }
    }

    @Test
    void savesPayloadToFile() throws IOException {
        mongoServer.saveJsonToFile("{\"batch_executions\":[]}", "payload.json");
        assertEquals("{\"batch_executions\":[]}", Files.readString(Paths.get("payload.json")));
    }

    @Test
    void statusTotalsComeFromTheSecondFooter() throws IOException {
        // With one footer the totals stay 0; with an empty footer placed first, the fixture's
        // footer is read as second, its first div's 2 and 3 giving passcount 5 and its second
        // div's 4 giving failcount 4, while the third div's 8 is not counted.
        Path html = Paths.get("footers.html");
        String footer = "<div class=\"card-footer\"><div><small><b>2</b></small><small><b>3</b></small></div>"
                + "<div><small><b>4</b></small></div><div><small><b>8</b></small></div></div>";
        Files.writeString(html, footer);
        statusDetails.passcount = 0;
        statusDetails.failcount = 0;
        statusDetails.getDetails(html.toString());
        assertEquals(List.of(0, 0), List.of(statusDetails.passcount, statusDetails.failcount), "one footer leaves the totals");
        Files.writeString(html, "<div class=\"card-footer\"></div>" + footer);
        statusDetails.getDetails(html.toString());
        assertEquals(List.of(5, 4), List.of(statusDetails.passcount, statusDetails.failcount));
    }

    @Test
    void newestSparkReportIsRead() throws IOException {
        // cleanWorkFolder has just removed output, so no report exists and null is expected.
        assertNull(getReport.findLatestSparkReport());
        Path newer = sparkReport("SparkReport_b");
        Path older = sparkReport("SparkReport_a");
        // SparkReport_a is built last, and its folder's time is then set a minute back, so
        // SparkReport_b must win for the assertion to hold.
        assertTrue(older.toFile().setLastModified(System.currentTimeMillis() - 60_000));
        assertEquals(newer.resolve("ExtentReports/SparkReport/spark.html").toString(), getReport.findLatestSparkReport());
    }

    @Test
    void settingsReader() {
        // A compact JWT starts with "eyJ" because its header is base64url-encoded JSON opening
        // with {"; a missing file yields null rather than an exception.
        assertTrue(readXML.readToken("src/test/java/ApplicationSettings.xml", "Token").startsWith("eyJ"));
        assertNull(readXML.readToken("missing.xml", "Token"));
    }
}

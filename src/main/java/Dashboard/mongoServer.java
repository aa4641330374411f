package Dashboard;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

import org.bson.Document;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class mongoServer {

    /**
     * passCount and failCount are overwritten from statusDetails in batchdetails. skipCount is
     * never assigned in this class.
     */
    static int passCount = 0; // Variable to store the total count of passed test cases
    static int failCount = 0; // Variable to store the total count of failed test cases
    static int skipCount = 0; // Variable to store the total count of skipped test cases
    /**
     * Set by batchdetails and read by resultdetails, so batchdetails must run first.
     */
    static String filepath = "";

    public static void batchdetails(List<Document> batchExecutions) {

        // A null result here makes new File below throw NullPointerException outside the try, so
        // the run stops in main's handler. The ReportZipper call also writes the zip next to the
        // report.
        filepath = getReport.findLatestSparkReport();
        String zipfilepath = ReportZipper.findLatestSparkReport();

        // Load the HTML file using JSoup
        File extentReportFile = new File(filepath);
        String fileName = extentReportFile.getName();
        String tokenId = readXML.readToken("src/test/java/ApplicationSettings.xml", "Token");
        // Define the same key used for signing the JWT token
        String secretKey = "REPLACE_WITH_JWT_SIGNING_SECRET_OF_AT_LEAST_32_BYTES";
        // Token failures and missing userId or projectId claims throw outside the try and reach
        // main.
        SecretKey key = Keys.hmacShaKeyFor(secretKey.getBytes(StandardCharsets.UTF_8));
        // Parse and verify the JWT token
        Jws<Claims> claims = Jwts.parserBuilder()
                .setSigningKey(key)
                .build()
                .parseClaimsJws(tokenId);
        // Access claims
        Claims body = claims.getBody();
        int userId = body.get("userId", Integer.class);
        int projectId = body.get("projectId", Integer.class);
        String userName = body.get("userName", String.class);

        try {
            // Get the local machine
            InetAddress localhost = InetAddress.getLocalHost();

            // Get the machine name
            String machineName = localhost.getHostName();

            // Get the IP address of the local machine
            String IP = localhost.getHostAddress();

            org.jsoup.nodes.Document doc = Jsoup.parse(extentReportFile, "UTF-8");

            // Select divs whose own text contains '@test'
            Elements testCases = doc.select("div:containsOwn(@test)");
            // Select divs that contain 'Start Time'
            Elements TestStartTime = doc.select("div:containsOwn(Start Time)");

            // Select divs that contain 'End Time'
            Elements TestEndTime = doc.select("div:containsOwn(End Time)");
            // Select the element with class "info". selectFirst returns null when there is no .info
            // element. The next select then throws, and the catch leaves no batch document.
            Element infoDiv = doc.selectFirst(".info");

            // Select all badge-default elements within the infoDiv
            Elements badgeDefaults = infoDiv.select(".badge-default");
            String timefinal = "";

            // Iterate over each badge-default element and extract the time contents
            for (Element badgeDefault : badgeDefaults) {
                String time = badgeDefault.text();
                // The first badge matching HH:mm:ss:SSS, e.g. "00:01:23:456", is the elapsed time.
                // If none matches, it stays "".
                if (isValidTimeFormat(time)) {
                    timefinal = time;
                    break; // Stop iterating once the time is found
                }
            }

            // Stays "" when no h5.test-status exists. "Batch_Name not found" is set only when the
            // element exists but lacks a pass or fail class or either marker.
            String batchName = "";
            Element batchNameElement = infoDiv.select("h5.test-status").first(); // Select the h5 element with class test-status

            if (batchNameElement != null) {
                String classes = batchNameElement.className();
                if (classes.contains("text-pass") || classes.contains("text-fail")) {
                    // Get the text contents of the h5 element
                    String text = batchNameElement.text();
                    // Find the index of "Automation"
                    int automationIndex = text.indexOf("Automation");
                    // Find the index of "TestCases_"
                    int testCasesIndex = text.indexOf("TestCases_");
                    // Extract the substring before "Automation"
                    if (automationIndex != -1 && testCasesIndex != -1) {
                        // Example: "Login Automation Suite TestCases_Regression" gives "Login" and
                        // "Regression", joined as "Login Regression".
                        String beforeAutomation = text.substring(0, automationIndex).trim();
                        // Extract the substring after "TestCases_"
                        String afterTestCases = text.substring(testCasesIndex + "TestCases_".length()).trim();
                        // Combine the substrings with a space between them
                        String formattedBatchName = beforeAutomation + " " + afterTestCases;
                        batchName = formattedBatchName.trim();
                    } else {
                        batchName = "Batch_Name not found";
                    }
                } else {
                    batchName = "Batch_Name not found";
                }
            }

            // Store the start and end time contents in lists
            List<String> testStartTimeContents = TestStartTime.eachText();
            List<String> testEndTimeContents = TestEndTime.eachText();

            statusDetails.getDetails(filepath);
            passCount = statusDetails.passcount;
            failCount = statusDetails.failcount;

            // Count of scenario outlines
            int Total = testCases.size();

            // get(0) throws when the report has no Start Time or End Time div. The catch then
            // leaves the list empty, and get(0) in createPayload fails next.
            Document batchExecutionData = createBatchEx(
                    userId, projectId, userName, testStartTimeContents.get(0), testEndTimeContents.get(0), timefinal, Total,
                    passCount, failCount, skipCount, IP, machineName, fileName, batchName);

            // Add batch execution to the list
            batchExecutions.add(batchExecutionData);

            // Remove the "_id" field from each batch execution document
            batchExecutions = removeIdField(batchExecutions);

        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            System.out.println("<<<<<<>>>>>>>>>");
            e.printStackTrace();
        }

    }

    public static void resultdetails(List<Document> testResults) {

        // Load the HTML file using JSoup
        File extentReportFile = new File(filepath);
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            org.jsoup.nodes.Document doc = Jsoup.parse(extentReportFile, "UTF-8");

            // Select divs whose own text contains '@test'
            Elements testCases = doc.select("div:containsOwn(@test)");
            Elements scenarioOutline = doc.select(".node");
            Elements status = doc.select(".mr-2");

            // Select divs that contain 'Start Time'
            Elements TestStartTime = doc.select("div:containsOwn(Start Time)");

            // Select divs that contain 'End Time'
            Elements TestEndTime = doc.select("div:containsOwn(End Time)");
            // Matches divs whose own text contains "[@". These tag lists line up by index with the
            // test cases.
            Elements tags = doc.select("div:containsOwn([@)");

            // Store the contents of scenario_outline in a list
            List<String> scenarioContents = new ArrayList<>();
            for (Element scenarioElement : scenarioOutline) {
                String scenarioText = scenarioElement.text();
                // Drops the first four characters of each node text. Text under four characters
                // throws StringIndexOutOfBoundsException and aborts the run.
                String scenario_outline = scenarioText.substring(4);
                scenarioContents.add(scenario_outline);
            }
            Elements failedSteps = doc.select(".step.fail-bg");
            
            // Store the contents of test_Start_Time in a list
            List<String> testStartTimeContents = TestStartTime.eachText();
            List<String> testEndTimeContents = TestEndTime.eachText();
            List<String> statusContents = new ArrayList<>();
            List<String> tagsContents = tags.eachText();

            for (Element statusElement : status) {
                String statusText = statusElement.text();
                // Any status text other than Pass or Fail is recorded as Skip.
                statusContents.add(statusText.equals("Pass") ? "Pass" : statusText.equals("Fail") ? "Fail" : "Skip");
            }

            List<String> tcContents = new ArrayList<>();
            for (Element tcElement : testCases) {
                String tcText = tcElement.text();
                int index = tcText.indexOf("@test");
                if (index != -1) {
                    // Takes "@test" plus the next three characters, e.g. "@test012". Shorter text
                    // throws.
                    String testCaseID = tcText.substring(index, index + 8);
                    tcContents.add(testCaseID);
                }
            }

            List<String> failContents = failedSteps.eachText();
            // Failed steps are queued in document order and taken from the front, so the first
            // failing test gets the first failed step. More failing tests than failed steps makes
            // pop throw NoSuchElementException.
            ArrayDeque<String> failed_steps = new ArrayDeque<>();
            failContents.forEach(failed_steps::add);

            for (int i = 0; i < testCases.size(); i++) {
                String comments = "";
                // Status entry 0 is passed over, so test i uses status i+1. All lists are read in
                // parallel by i, so a count mismatch throws and no payload is sent.
                if (statusContents.get(i + 1).equals("Fail")) {
                    comments = failed_steps.pop();
                }
                Document testData = createTestCase(
                        tcContents.get(i), tagsContents.get(i), scenarioContents.get(i), statusContents.get(i + 1), testStartTimeContents.get(i), testEndTimeContents.get(i), comments);

                // Add test data to the list
                testResults.add(testData);
            }

            // Remove the "_id" field from each test result document
            testResults = removeIdField(testResults);

        } catch (Exception e) {
            System.err.println("Error Found: " + e.getMessage());
            System.out.println("((((((&&&&&&&&)))))))))))");
            e.printStackTrace();
            // Passed on so that main reports the failure and no run is sent with partial results.
            throw new RuntimeException(e);
        }
    }

    // Method used to remove the "_id" field from each test result document
    private static List<Document> removeIdField(List<Document> documents) {
        // Removal is in place, so the caller's list changes. The returned reference is the same
        // list.
        for (Document document : documents) {
            document.remove("_id");
        }
        return documents;
    }

    // Method to create a Document object containing data
    private static Document createBatchEx(int userId, int projectId, String userName, String StartTime, String EndTime,
            String Time, int Total, int passCount, int failCount, int skipCount, String ipAddress, String machineName, String fileName, String batchName) {

        // Keeps the text two characters past the first colon, e.g. "Start Time: 10:15:30" gives
        // "10:15:30". Without a colon, indexOf is -1, so only the first character is dropped.
        String startTimeString = StartTime.substring(StartTime.indexOf(":") + 2);
        String endTimeString = EndTime.substring(EndTime.indexOf(":") + 2);

        return new Document()
                .append("execution_end_time", endTimeString)
                .append("execution_start_time", startTimeString)
                .append("elapse_time", Time)
                .append("total_fail", failCount)
                .append("total_pass", passCount)
                .append("total_skip", skipCount)
                .append("batch_name", batchName)
                .append("file_name", fileName)
                .append("ip_address", ipAddress)
                .append("machine_name", machineName)
                .append("project_id", projectId)
                .append("user_id", userId)
                .append("user_name", userName)
                .append("total_scenarios", Total)
                .append("batch_report_url", "");
    }

    // Method to create a Document object representing a test case
    private static Document createTestCase(String id, String tags, String scenarioOutline, String status, String startTime, String endTime, String comments) {

        // Same trimming as createBatchEx. created_at repeats the trimmed start time.
        String startTimeString = startTime.substring(startTime.indexOf(":") + 2);
        String endTimeString = endTime.substring(endTime.indexOf(":") + 2);
        return new Document()
                .append("testcase_id", id)
                .append("tags", tags)
                .append("scenario_outline", scenarioOutline)
                .append("start_time", startTimeString)
                .append("end_time", endTimeString)
                .append("status", status)
                .append("created_at", startTimeString)
                .append("comments", comments);
    }

    /**
     * matches needs the whole string to fit: "00:01:23:456" passes, "1:23:456" does not.
     */
    private static boolean isValidTimeFormat(String time) {
        // Regular expression pattern for the time format "HH:mm:ss:SSS"
        String pattern = "\\d{2}:\\d{2}:\\d{2}:\\d{3}";

        // Check if the input string matches the pattern
        return time.matches(pattern);
    }

    // Method to create a JSON payload containing batch execution data
    public static void createPayload() {

        // Create BSON documents to organize the data
        List<Document> batchExecutions = new ArrayList<>();
        List<Document> testResults = new ArrayList<>();

        // batchdetails must run first because it sets filepath. If it added nothing, get(0) below
        // throws and is caught only in main.
        batchdetails(batchExecutions);
        resultdetails(testResults);

        // Create the overall payload document
        Document payload = new Document();

        // Combine batch and result details into a single document for each batch execution
        Document batchExecution = batchExecutions.get(0);
        // Create an array to hold the results
        List<Document> executionResultArray = new ArrayList<>();
        // Add all test results to the array
        executionResultArray.addAll(testResults);
        // Append the results array to the batch execution object
        batchExecution.append("execution_result", executionResultArray);

        // Create an array to hold the batch executions
        List<Document> batchExecutionsArray = new ArrayList<>();
        // Add the batch execution to the array
        batchExecutionsArray.add(batchExecution);
        // Append the batchExecutions array to the payload document
        payload.append("batch_executions", batchExecutionsArray);

        // Convert the entire payload document to a JSON string
        String jsonPayload = payload.toJson();

        // Send the payload to the API
        sendPayloadToAPI(jsonPayload);

    }

    // Method to save a JSON payload to a file
    public static void saveJsonToFile(String jsonPayload, String filePath) {
        // Open the target file for writing
        try (FileWriter fileWriter = new FileWriter(filePath)) {
            // Write the JSON payload to the file
            fileWriter.write(jsonPayload);
            System.out.println("JSON payload saved to file: " + filePath);
        } catch (IOException e) {
            System.err.println("Error while saving JSON payload to file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Method to send a JSON payload to an API endpoint
    public static void sendPayloadToAPI(String jsonPayload) {
        // Token errors here are not IOExceptions, so they propagate to main.
        String tokenId = readXML.readToken("src/test/java/ApplicationSettings.xml", "Token");
        // Define the secret key (should match the one used for token generation)
        String secretKey = "REPLACE_WITH_JWT_SIGNING_SECRET_OF_AT_LEAST_32_BYTES";
        SecretKey key = Keys.hmacShaKeyFor(secretKey.getBytes(StandardCharsets.UTF_8));
        // Parse and validate the JWT token
        Jws<Claims> claims = Jwts.parserBuilder()
                .setSigningKey(key)
                .build()
                .parseClaimsJws(tokenId);
        // Access claims from the token
        String baseUrl = claims.getBody().get("baseUrl", String.class);
        // A missing baseUrl claim gives "null/project/...", which has no protocol. The URL
        // constructor then throws MalformedURLException, an IOException caught below.
        String urlString = baseUrl + "/project/addBatchExeAndResult";

        // HttpURLConnection throws IOException from getInputStream on status 400 or above, so
        // error responses land in the catch.
        try {
            // Create a URL object
            java.net.URL url = new java.net.URL(urlString);
            // Open a connection to the endpoint
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            // Set the HTTP method to POST
            conn.setRequestMethod("POST");
            // Set the content type header
            conn.setRequestProperty("Content-Type", "application/json");
            // Enable output (for sending the payload)
            conn.setDoOutput(true);
            // Write the JSON payload to the request body
            conn.getOutputStream().write(jsonPayload.getBytes(StandardCharsets.UTF_8));
            // Create a scanner to read the response from the API
            java.util.Scanner scanner = new java.util.Scanner(conn.getInputStream());
            StringBuilder responseBuilder = new StringBuilder();
            // Read the response line by line
            while (scanner.hasNextLine()) {
                responseBuilder.append(scanner.nextLine());
            }
            String response = responseBuilder.toString();
            // Check if the response indicates success
            if (response.contains("\"ok\":true")) {
                System.out.println("Data inserted to database successfully!");
            } else {
                System.out.println("Failed to insert data to database.");
            }
            // Disconnect from the API
            conn.disconnect();
        } catch (IOException e) {
            System.out.println("Error in insertion: " + e.getMessage());
        }

    }

    // Main method to initiate the creation of the payload
    public static void main(String[] args) {
       
        try {
            // Also catches report and token failures thrown outside the inner try blocks.
            createPayload();
        } catch (Exception e) {
            System.out.println("Error : " + e.getMessage());
        }
    }
}

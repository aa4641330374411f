/*
 * Reads comma-separated file paths from the console and checks that each one is an existing
 * regular file. It then verifies a signed JWT that readXML.readToken returns from the settings
 * file, and takes the user id, project id and base URL from its claims. Next it asks whether to
 * upload to Utility and, only if the answer is N, whether to upload to the common folder. The
 * chosen method posts every file in one multipart request, with the folder and ids in the query
 * string.
 */
package Dashboard;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import io.restassured.RestAssured;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.crypto.SecretKey;

public class upload {
    /**
     * Calls at most one upload method. Any answer other than y or n at either prompt prints an
     * error and returns without uploading.
     */
    public static void multipleFileUpload(String[] filePaths,int user_id,int project_id,String url) {
        Scanner scanner = new Scanner(System.in);

        // Display upload options to the user
        System.out.println("Do you want to upload to Utility? (Y/N)");
        String choice = scanner.nextLine();
        if (choice.toLowerCase().equals("y" ) ) {
            uploadToUtility(filePaths,user_id,project_id,url);
        } else if(choice.toLowerCase().equals("n")){
            System.out.println("Do you want to upload to Customized Framework Editor? (Y/N)");
             choice = scanner.nextLine().trim().toLowerCase();
            if(choice.toLowerCase().equals("y"))
            {
                uploadToCommonFolder(filePaths, url,user_id,project_id);
            }
            else if(choice.toLowerCase().equals("n"))
            {
                    System.out.println("User can either upload to Utility or Customizes Framework Editor");
                }
            else {
                System.out.println("Invalid input. Please enter Y or N.");
            }


            } else{
                System.out.println("Invalid input. Please enter Y or N.");
             }



        // Closing this Scanner also closes System.in, which main's Scanner shares, so later
        // console reads in the same run fail.
        scanner.close();

    }


    public static void uploadToCommonFolder(String[] filePaths, String url,int user_id,int project_id)
    {
        System.out.println("Uploading in progress...");
        RequestSpecification request = RestAssured.given();
        // Each path adds another part under the same name "files", so the server receives all the
        // files in a single POST.
        for (String filePath : filePaths) {
            request.multiPart("files", new File(filePath), "multipart/form-data");
        }
        // The folder, project id and user id go in the query string, and url is the base URL taken
        // from the token.
        Response response = request.post(url+ "/algoAF/customUploadCodeFile?filePath=Custom_ScriptGeneration-JAVA selenium/AlgoAFScript/src/test/java/common&projectId="+project_id+"&user_id="+user_id);
        int statusCode = response.getStatusCode();
        // Only exactly 200 counts as success. Any other code, including other 2xx codes, prints
        // the status and the pretty-printed response body.
        if (statusCode == 200) {
            System.out.println("File uploaded successfully!!!");
        } else {
            System.out.println("Error: File upload unsuccessful, Status code: " + statusCode);
            System.out.println(response.prettyPrint());
        }
    }
    public static void uploadToUtility(String[] filePaths,int user_id,int project_id,String url) {
        System.out.println("Uploading to Utility...");
        // The folder here is just Utility. The rest of the request is built the same way as in
        // uploadToCommonFolder.
        String uploadURL="/algoAF/customUploadCodeFile?filePath=Utility";
        RequestSpecification request = RestAssured.given();
        for (String filePath : filePaths) {
            request.multiPart("files", new File(filePath), "multipart/form-data");
        }

        String requestUrl=url+uploadURL+"&projectId="+project_id+"&user_id="+user_id;
        Response response = request.post(requestUrl);
        int statusCode = response.getStatusCode();
        if (statusCode == 200) {
            System.out.println("File uploaded successfully!!!");
        } else {
            System.out.println("Error: File upload unsuccessful. Status code: " + statusCode);
            System.out.println(response.prettyPrint());
        }

    }



    public static void main(String[] args) {
        Scanner scanner = new Scanner(System.in);
        System.out.println("Enter file path(s):");
        String input = scanner.nextLine();
        input = input.trim(); // Trim spaces
        if (input.isEmpty()) {
            System.out.println("Error: No file paths provided.");
            return;
        }

        // Example: "a.txt , b.txt," splits into ["a.txt", "b.txt"] because split drops trailing
        // empty strings. A leading comma yields an empty path, which then fails the existence
        // check.
        String[] filePaths = input.split("\\s*,\\s*"); // Split by comma, trimming spaces

        // Verify each file path
        for (String filePath : filePaths) {
            File file = new File(filePath);
            // The check stops at the first missing file or directory, so nothing is uploaded
            // unless every path is a regular file.
            if (!file.exists() || file.isDirectory()) {
                System.out.println("Error: Invalid file path - " + filePath);
                return;
            }
        }
        String tokenId = readXML.readToken("src/test/java/ApplicationSettings.xml", "Token");

        String secretKey = "REPLACE_WITH_JWT_SIGNING_SECRET_OF_AT_LEAST_32_BYTES"; // Replace with your actual secret key
        // Keys.hmacShaKeyFor rejects keys shorter than 256 bits by throwing, so the UTF-8 bytes
        // must be at least 32 long.
        SecretKey key = Keys.hmacShaKeyFor(secretKey.getBytes(StandardCharsets.UTF_8));

        // Parse the JWT token
        Jws<Claims> claims = Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(tokenId);

        // Access claims
        int userId = claims.getBody().get("userId", Integer.class);
        // If the claim is missing, get returns null, and unboxing it to int throws a
        // NullPointerException before any prompt appears.
        int projectId = claims.getBody().get("projectId", Integer.class);
        String baseUrl=claims.getBody().get("baseUrl", String.class);
        multipleFileUpload(filePaths,userId,projectId,baseUrl) ;
    }
}

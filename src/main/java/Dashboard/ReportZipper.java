/*
 * Locates the most recently modified SparkReport entry in the working directory's output folder
 * and builds a report from it. A PDF from ExtentReports/PdfReport and an HTML file from
 * ExtentReports/SparkReport are copied into a temporary Report subfolder. That subfolder is zipped
 * into the SparkReport folder under a name built from the token's project ID and the current time,
 * and then removed. findLatestSparkReport prints errors and returns null instead of throwing.
 */
package Dashboard;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;

public class ReportZipper {
    // Method to find the latest spark report
    public static String findLatestSparkReport() {
        String userWorkingDirectory = System.getProperty("user.dir");
        Path outputFolderPath = FileSystems.getDefault().getPath(userWorkingDirectory, "output");

        // Depth 1 lists the output folder itself plus its direct children. The folder's own name
        // is output, so the prefix filter drops it, while any child file or folder whose name
        // starts with SparkReport is a candidate.
        try (Stream<Path> entries = Files.walk(outputFolderPath, 1)) {
            Path latestSparkReportFolder = entries
                    .filter(path -> path.getFileName().toString().startsWith("SparkReport"))
                    .max(Comparator.comparingLong(path -> {
                        try {
                            return Files.getLastModifiedTime(path).toMillis();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // An entry whose time cannot be read ranks lowest, so it is picked
                            // only when no other candidate exists. With candidates modified at
                            // 1000 and 2000 ms, the 2000 ms one wins.
                            return Long.MIN_VALUE;
                        }
                    }))
                    .orElse(null);

            if (latestSparkReportFolder != null) {
                // The folder path is returned only when zipping succeeded, so a null from this
                // method can mean either no folder was found or the zip failed.
                boolean success = createReportAndZip(latestSparkReportFolder.toString());

                if (success) {
                    return latestSparkReportFolder.toString();
                } else {
                    return null;
                }
            } else {
                System.err.println("Error: Unable to find the latest SparkReport folder.");
            }
        } catch (Exception e) {
            // Also catches failures thrown out of createReportAndZip that are not IOExceptions,
            // such as a token that fails verification in getprojectid.
            System.err.println("Error: Unable to find output folder or access is denied.");
            e.printStackTrace();
        }

        return null;
    }

    // Method to create a report folder, copy the files, and zip them
    public static boolean createReportAndZip(String sparkReportFolder) {
        boolean success = false;
        // Report is created directly inside the chosen folder. createDirectory needs that folder
        // to exist and is skipped when Report is already present.
        Path reportDir = Paths.get(sparkReportFolder, "Report");

        try {
            // Create the "Report" folder
            if (!Files.exists(reportDir)) {
                Files.createDirectory(reportDir);
            }

            Path pdfFile = findFile(sparkReportFolder, "PdfReport", ".pdf");
            Path htmlFile = findFile(sparkReportFolder, "SparkReport", ".html");

            if (pdfFile != null && htmlFile != null) {
                // Copy the files to the "Report" folder
                Path pdfDest = reportDir.resolve(pdfFile.getFileName());
                Path htmlDest = reportDir.resolve(htmlFile.getFileName());
                Files.copy(pdfFile, pdfDest, StandardCopyOption.REPLACE_EXISTING);
                Files.copy(htmlFile, htmlDest, StandardCopyOption.REPLACE_EXISTING);

                String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                // The token is read after the copies, so a token failure leaves the copied files
                // in Report and no zip is made.
                int  project_id = getprojectid();

                // The zip goes in the SparkReport folder, beside Report rather than inside it, so
                // zipFolder does not pick up its own output. For project 7 the name is Report_7_
                // plus the 14-digit yyyyMMddHHmmss local time, then .zip.
                String zipFilePath = Paths.get(sparkReportFolder, "Report_" + project_id + "_" + timeStamp + ".zip").toString();
                zipFolder(reportDir.toString(), zipFilePath);

                // Delete the "Report" folder after creating the zip file
                deleteDirectory(reportDir.toFile());

                success = true;
            } else {
                System.err.println("Error: PDF or HTML file not found.");
            }
        } catch (IOException e) {
            System.err.println("An I/O error occurred: " + e.getMessage());
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    // Helper method to search for files within the "ExtentReports/PdfReport" and "ExtentReports/SparkReport" folders
    private static Path findFile(String baseFolder, String subFolder, String fileExtension) {
        // Walks the whole tree under baseFolder/ExtentReports/subFolder and takes the first path
        // in walk order whose name ends with the extension. A missing folder makes walk throw,
        // which is caught here and yields null, so the caller reports the file as not found.
        try (Stream<Path> files = Files.walk(Paths.get(baseFolder, "ExtentReports", subFolder))) {
            return files
                    .filter(path -> path.toString().endsWith(fileExtension))
                    .findFirst()
                    .orElse(null);
        } catch (Exception e) {
            System.err.println("Error while searching for files in folder: " + subFolder);
            e.printStackTrace();
        }
        return null;
    }

    // Retrieves the project ID from a JWT token in the "ApplicationSettings.xml" file
    public static int getprojectid() {
        String tokenId = readXML.readToken("src/test/java/ApplicationSettings.xml", "Token");
        String secretKey = "REPLACE_WITH_JWT_SIGNING_SECRET_OF_AT_LEAST_32_BYTES";
        SecretKey key = Keys.hmacShaKeyFor(secretKey.getBytes(StandardCharsets.UTF_8));
        // parseClaimsJws checks the HMAC signature against this key and throws if it does not
        // match or the token is malformed. A missing projectId claim makes the int unboxing below
        // throw.
        Jws<Claims> claims = Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(tokenId);
        //extracts the project ID and returns it.
        return claims.getBody().get("projectId", Integer.class);
    }

    // Method to zip the contents of the specified source folder into the specified zipFilePath (Method is used to create a zip file containing PDF and HTML reports.)
    private static void zipFolder(String sourceFolder, String zipFilePath) throws IOException {
        // Only the folder's direct children are added, each as a flat entry named by its file
        // name. A file that fails to read is reported, and the loop moves on to the next file.
        try (FileOutputStream fos = new FileOutputStream(zipFilePath); ZipOutputStream zos = new ZipOutputStream(fos)) {
            File folder = new File(sourceFolder);
            File[] files = folder.listFiles();

            if (files != null) {
                for (File file : files) {
                    try (FileInputStream fis = new FileInputStream(file)) {
                        ZipEntry zipEntry = new ZipEntry(file.getName());
                        zos.putNextEntry(zipEntry);

                        byte[] bytes = new byte[1024];
                        int bytesRead;
                        // read returns -1 at end of file, which ends the loop. Each pass writes
                        // only the bytesRead bytes actually filled.
                        while ((bytesRead = fis.read(bytes)) >= 0) {
                            zos.write(bytes, 0, bytesRead);
                        }

                        zos.closeEntry();
                    } catch (IOException e) {
                        System.err.println("Failed to add file to zip: " + file.getName());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Function to delete a folder and its contents
    private static void deleteDirectory(File directory) {
        // listFiles gives null for a plain file, so recursion stops at files. Children are removed
        // before their parent because File.delete only removes empty directories.
        File[] allContents = directory.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        directory.delete();
    }
}

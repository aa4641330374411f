/*
 * Finds the most recently modified SparkReport-prefixed entry in the working directory's output
 * folder, using the same selection as ReportZipper. It then searches that entry's whole tree for a
 * file named exactly spark.html and returns its path. Progress goes to standard output, and any
 * failure yields null with a message on standard error.
 */
package Dashboard;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class getReport {
 public static String findLatestSparkReport() {
        String userWorkingDirectory = System.getProperty("user.dir");
        System.out.println("Work dir: " + userWorkingDirectory);
        Path outputFolderPath = FileSystems.getDefault().getPath(userWorkingDirectory, "output");
  
        // Depth 1 covers only the output folder and its direct children. An entry whose time can't
        // be read ranks lowest through Long.MIN_VALUE.
        try (Stream<Path> entries = Files.walk(outputFolderPath, 1)) {
            Path latestSparkReportFolder = entries
                    .filter(path -> path.getFileName().toString().startsWith("SparkReport"))
                    .max(Comparator.comparingLong(path -> {
                        try {
                            return Files.getLastModifiedTime(path).toMillis();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return Long.MIN_VALUE;
                        }
                    }))
                    .orElse(null);

             System.out.println("Latest SparkReport folder: " + latestSparkReportFolder);
  
            if (latestSparkReportFolder != null) {
                // Look for the spark.html file anywhere within the SparkReport folder
                Path sparkHtmlPath;
                // This walk has no depth limit, and the first spark.html in walk order is
                // returned. With several copies, the result depends on traversal order.
                try (Stream<Path> files = Files.walk(latestSparkReportFolder)) {
                    sparkHtmlPath = files
                        .filter(path -> path.getFileName().toString().equals("spark.html"))
                        .findFirst()
                        .orElse(null);
                }

                 System.out.println("Spark HTML Path: " + sparkHtmlPath);  //spark.html reports location

                if (sparkHtmlPath != null) {
                    return sparkHtmlPath.toString();
                } else {
                    System.err.println("Error: Unable to find spark.html in the SparkReport folder.");
                }
            } else {
                System.err.println("Error: Unable to find the latest SparkReport folder.");
            }
        } catch (Exception e) {
            // This also catches failures from the inner walk. Only this message is printed, not
            // the exception itself.
            System.err.println("Error: Unable to find output folder.");
        }
  
        return null;
    }


}

package Dashboard;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Reads pass and fail totals from the report's second card-footer.
 */
public class statusDetails {
    /**
     * Static and only ever added to, so each call in one JVM adds to the totals of earlier calls.
     */
    public static int passcount = 0;
    public static int failcount = 0;
  
    public static void getDetails(String filepath) {
        
        try {
            // Parse the HTML file
            File extentReportFile = new File(filepath);
            Document jsoupDoc = Jsoup.parse(extentReportFile, "UTF-8");

            // Select the second element with class "card-footer"
            Elements cardFooterElements = jsoupDoc.getElementsByClass("card-footer");
            if (cardFooterElements.size() > 1) {
                Element secondCardFooter = cardFooterElements.get(1); // Get the second element

                // Select the first two small > b tags
                Elements passElements = secondCardFooter.select("div:nth-of-type(1) > small > b");
                // nth-of-type counts div siblings: the first div holds the passes, the second the
                // failures. Every matching b adds its number.
                Elements failElements = secondCardFooter.select("div:nth-of-type(2) > small > b");

                for (Element passElement : passElements) {
                    // Non-numeric text throws NumberFormatException, which is passed on below.
                    passcount += Integer.parseInt(passElement.text());
                }

                for (Element failElement : failElements) {
                    failcount += Integer.parseInt(failElement.text());
                }

            } else {
                System.out.println("Second card-footer element not found.");
            }
        } catch (Exception ex) {
            System.out.println("Error: " + ex.getMessage());
            // Passed on so that the caller sends no totals read from a missing or broken report.
            throw new RuntimeException(ex);
        }
       
    }
}

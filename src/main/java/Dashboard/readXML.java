package Dashboard;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * Reads a setting from an XML file: the text of the first element with the given tag name, or
 * null when the file or the element is missing.
 */
public class readXML {
    public static String readToken(String filePath, String tagName) {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(filePath)).getElementsByTagName(tagName);
            if (nodes.getLength() > 0) {
                return nodes.item(0).getTextContent().trim();
            }
            System.err.println("Error: No " + tagName + " element in " + filePath);
        } catch (Exception e) {
            System.err.println("Error: Unable to read " + filePath + ": " + e.getMessage());
        }
        return null;
    }
}

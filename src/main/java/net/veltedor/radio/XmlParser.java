/*
 * Fetches XML text over a URL connection, parses it into a DOM Document and reads text out of
 * elements. fetchXml and parseXml return null on failure after printing or logging the error, so
 * callers must check the result before passing it on. getChildText and getNodeText return ""
 * instead of null when an element or its text is missing.
 */
package net.veltedor.radio;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser {

    public Document parseXml(String inXml){

        Document doc =  null;
        String errLog = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(inXml));

            doc = db.parse(is);
            // Returns here on success. Each caught exception only records its message, so the code
            // below logs it and returns null.
            return doc;
        } catch (ParserConfigurationException e) {
            errLog = e.getMessage();
        } catch (SAXException e) {
            errLog = e.getMessage();
        } catch (IOException e) {
            errLog = e.getMessage();
        }

        Log.e("Error: ", errLog);

        return doc;
    }

    public final String getNodeText(Node inNode) {

        String strText = "";

        // Only direct children are scanned and the first text node wins, so for <a>x<b/>y</a> the
        // result is "x". CDATA sections have their own node type and are skipped.
        if (inNode != null && inNode.hasChildNodes()) {
            Node nd;
            for (nd = inNode.getFirstChild(); nd != null; nd = nd.getNextSibling()) {
                if (nd.getNodeType() == Node.TEXT_NODE) {
                    strText = nd.getNodeValue();
                    break;
                }
            }
        }

        return strText;

    }

    public String getChildText(Element eElement, String inChildName) {
        // getElementsByTagName searches all descendants, not just direct children. With no match,
        // item(0) is null and the result is "".
        return getNodeText(eElement.getElementsByTagName(inChildName)
                .item(0));
    }

    public String fetchXml(String inUrlPath) {

        String result = null;

        try {
            URL url = new URL(inUrlPath);
            URLConnection connection = url.openConnection();
            connection
                    .setRequestProperty(
                            "User-Agent",
                            "Mozilla/5.0");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            int c;
            Reader reader = null;

            // The response is always decoded as UTF-8 and read one character at a time until
            // read() returns -1.
            reader = new InputStreamReader(connection.getInputStream(), "utf-8");

            StringBuilder sb = new StringBuilder();
            while ((c = reader.read()) >= 0) {
                sb.append((char) c);
            }
            reader.close();

            result = sb.toString();

            Log.d("xml", result);

        } catch (Exception e) {
            // Any failure, including a malformed URL or a network error, leaves result null.
            e.printStackTrace();
        }
        return result;
    }
}

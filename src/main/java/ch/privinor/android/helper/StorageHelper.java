/*
 * Static helpers for where the app keeps its files and how it writes them. The two directory
 * getters first check that external storage is mounted and return null if it is not.
 * getDateTimeFileName builds names stamped with the current time. The writeXml overloads write a
 * DOM document as indented UTF-8 XML with a declaration, either to a file they open and always
 * close, or to a stream from the caller that is closed after a successful write.
 */
package ch.privinor.android.helper;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class StorageHelper {

    public static File getAppDir(Context context) {
        String state = Environment.getExternalStorageState();
        File absPath, fullPath;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            absPath = Environment.getExternalStorageDirectory();
            // Builds <external storage>/Android/data/<package name>/files. The result of mkdirs is
            // not checked, and it also returns false when the folder already exists, so the path
            // is returned either way.
            fullPath = new File(absPath.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files");
            fullPath.mkdirs();
            return fullPath;
        }
        return null;
    }

    public static File getDownloadDir() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        return null;
    }

    public static String getDateTimeFileName(String name, String ext) {
        Date d = new Date();
        // The pattern yy_MM_dd_HH_mm stops at minutes, so two calls in the same minute with the
        // same name and extension give the same file name.
        SimpleDateFormat ft = new SimpleDateFormat("yy_MM_dd_HH_mm", Locale.GERMAN);
        return String.format("%s_%s.%s", name, ft.format(d), ext);
    }

    public static void writeXml(Document dom, File outputFile) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();

        Properties oprops = new Properties();
        oprops.setProperty(OutputKeys.INDENT, "yes");
        oprops.setProperty(OutputKeys.METHOD, "xml");
        oprops.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        oprops.setProperty(OutputKeys.VERSION, "1.0");
        oprops.setProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperties(oprops);


        // Only the root element is used as the source, so nodes at document level outside the root
        // are not written.
        DOMSource domSource = new DOMSource(dom.getDocumentElement());

        OutputStream output = new FileOutputStream(outputFile);
        StreamResult result = new StreamResult(output);

        try {
            transformer.transform(domSource, result);
        } finally {
            // finally closes the file stream even when transform throws.
            output.close();
        }
    }

    public static void writeXml(Document dom, FileOutputStream outputFileStream) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();

        Properties oprops = new Properties();
        oprops.setProperty(OutputKeys.INDENT, "yes");
        oprops.setProperty(OutputKeys.METHOD, "xml");
        oprops.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        oprops.setProperty(OutputKeys.VERSION, "1.0");
        oprops.setProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperties(oprops);


        DOMSource domSource = new DOMSource(dom.getDocumentElement());

        StreamResult result = new StreamResult(outputFileStream);

        transformer.transform(domSource, result);
        // The stream is closed only after transform succeeds. If transform throws, the exception
        // reaches the caller and the stream is still open.
        outputFileStream.close();
    }

    /**
     * Returns the last count+1 segments of the absolute path, each with a leading slash. For
     * example, /storage/emulated/0/Download/a.xml splits into six parts, the first of them empty,
     * so count 1 reads indexes 4 and 5 and gives /Download/a.xml. A count equal to or above the
     * number of parts makes the index negative and throws.
     */
    public static String getFilePath(File f, int count) {
        StringBuilder sb = new StringBuilder();
        String[] parents = f.getAbsolutePath().split("/");
        for (int i = count + 1; i > 0; i--) {
            sb.append("/").append(parents[parents.length - i]);
        }
        return sb.toString();
    }
}

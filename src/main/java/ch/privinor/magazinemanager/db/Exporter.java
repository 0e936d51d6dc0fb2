/*
 * Builds exports of the data reached through DBHelper: a full XML dump written to a file or a
 * stream, and a CSV of magazine orders. The XML methods create one root element and fill it with
 * the congregation, then sections for languages, publishers and shipments. Each section is written
 * by the DBOs or cursors themselves. The CSV method walks nested cursors, either publisher then
 * language or language then publisher, and writes semicolon-separated rows. Failures are printed
 * and returned as null or false rather than thrown.
 */
package ch.privinor.magazinemanager.db;

import ch.privinor.android.helper.StorageHelper;
import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.db.cursors.MagazineOrderCursor;
import ch.privinor.magazinemanager.db.cursors.MagazineOrderSumCursor;
import ch.privinor.magazinemanager.db.cursors.PublisherCursor;
import ch.privinor.magazinemanager.db.cursors.ShipmentCursor;
import ch.privinor.magazinemanager.model.XmlConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Exporter implements XmlConstants {
    /**
     * Every query and resource string used in this class comes through this helper.
     */
    private DBHelper _dbHelper;

    public Exporter(DBHelper dbHelper) {
        _dbHelper = dbHelper;
    }

    /**
     * Returns the written file, or null when path is null or any step throws. With autoBackup the
     * fixed name autoBackup.xml is reused, so each auto backup overwrites the one before.
     * Otherwise a MagMan_ name stamped with the current minute is used.
     */
    public File exportDataToXml(File path, boolean autoBackup) {
        try {
            if (path == null) return null;

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            Document doc = dBuilder.newDocument();
            Element exportEl, dataEl;

            // Sections end up under this root in the order congregation, languages, publishers,
            // shipments, matching the order of the appendChild calls below.
            dataEl = doc.createElement(MAGAZIN_MANAGER);
            doc.appendChild(dataEl);

            // congregation
            _dbHelper.getCongregation().writeToXml(doc, dataEl);

            // languages
            exportEl = doc.createElement(LANGUAGES);
            // One element per language is added to the LANGUAGES section before that section is
            // attached to the root.
            for (LanguageDBO dbo : _dbHelper.getAllLanguages()) {
                dbo.writeToXml(doc, exportEl);
            }
            dataEl.appendChild(exportEl);

            // publishers
            PublisherCursor pubCursor = _dbHelper.readAllPublisher(true);
            exportEl = doc.createElement(PUBLISHERS);
            pubCursor.writeToXml(doc, exportEl, _dbHelper);
            pubCursor.close();
            dataEl.appendChild(exportEl);

            // shipments
            ShipmentCursor shipCursor = _dbHelper.readAllShipments();
            // Shipments are written last, after the cursor for publishers has been closed.
            exportEl = doc.createElement(SHIPMENTS);
            shipCursor.writeToXml(doc, exportEl, _dbHelper);
            shipCursor.close();
            dataEl.appendChild(exportEl);

            // write xml to path
            File xmlPath = new File(path, autoBackup ? "autoBackup.xml" : StorageHelper.getDateTimeFileName("MagMan", "xml"));
            StorageHelper.writeXml(doc, xmlPath);
            return xmlPath;
        } catch (Exception e) {
            // Any failure, including a failed write, ends here and makes the method return null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the same document as exportDataToXml but writes it into the caller's stream, which
     * the StorageHelper overload closes after a successful write. Returns true on success and
     * false if anything throws.
     */
    public boolean exportDataToMmx(FileOutputStream outputStream) {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            Document doc = dBuilder.newDocument();
            Element exportEl, dataEl;

            dataEl = doc.createElement(MAGAZIN_MANAGER);
            doc.appendChild(dataEl);

            // congregation
            _dbHelper.getCongregation().writeToXml(doc, dataEl);

            // languages
            exportEl = doc.createElement(LANGUAGES);
            for (LanguageDBO dbo : _dbHelper.getAllLanguages()) {
                dbo.writeToXml(doc, exportEl);
            }
            dataEl.appendChild(exportEl);

            // publishers
            PublisherCursor pubCursor = _dbHelper.readAllPublisher(true);
            exportEl = doc.createElement(PUBLISHERS);
            pubCursor.writeToXml(doc, exportEl, _dbHelper);
            pubCursor.close();
            dataEl.appendChild(exportEl);

            // shipments
            ShipmentCursor shipCursor = _dbHelper.readAllShipments();
            exportEl = doc.createElement(SHIPMENTS);
            shipCursor.writeToXml(doc, exportEl, _dbHelper);
            shipCursor.close();
            dataEl.appendChild(exportEl);

            // write xml to stream
            StorageHelper.writeXml(doc, outputStream);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes a MagMan_ .csv file stamped with the current minute into outputPath, encoded as the
     * Windows CP1250 code page. grouped sets the nesting. True lists each publisher with one row
     * per language order. False lists each language with a total row, followed by one row per
     * publisher's order. Returns the file, or null on IOException.
     */
    public File exportDataToCsv(File outputPath, boolean includingZeros, boolean grouped) {
        File file = new File(outputPath, StorageHelper.getDateTimeFileName("MagMan", "csv"));
        // writer.close() below flushes the buffered text and closes this stream.
        // try-with-resources still closes the stream if an IOException leaves early.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "CP1250"));

            if (grouped) {
                PublisherCursor ordering = _dbHelper.readAllPublisher(false);
                // The header row is written only when at least one publisher exists, so with no
                // publishers the file is left empty.
                if (ordering.moveToFirst()) {
                    writer.write(_dbHelper.getResourceString(R.string.export_csv_header_language));
                    writer.newLine();
                    do {
                        MagazineOrderCursor magOrdering = _dbHelper.readOrdersForPublisher(ordering.getId(),
                                includingZeros);
                        // A publisher with no order rows gets no name line and no blank separator
                        // line.
                        if (magOrdering.moveToFirst()) {
                            // Name and first name are joined with a space and no semicolon, so the
                            // line holds one field.
                            writer.write(ordering.getName() + " " + ordering.getFirstName());
                            writer.newLine();
                            do {
                                MagazineOrderChangeData data = _dbHelper.readOrderChangesForPublisher(
                                        magOrdering.getPublisherId(), magOrdering.getLanguageId());
                                if (data != null) {
                                    // Columns are language, then the counts for WT, Awake, Study,
                                    // Large and KM, then the change text. With no change data the
                                    // row ends in an empty field (";;") instead.
                                    writer.write(_dbHelper.getLanguage(
                                            magOrdering.getLanguageId()).getName() + ";" + magOrdering.getNoWt() + ";"
                                            + magOrdering.getNoAwake() + ";" + magOrdering.getNoStudy() + ";"
                                            + magOrdering.getNoLarge() + ";" + magOrdering.getNoKm() + ";"
                                            + data.toCSVString() + ";");
                                } else
                                    writer.write(_dbHelper.getLanguage(
                                            magOrdering.getLanguageId()).getName() + ";" + magOrdering.getNoWt() + ";"
                                            + magOrdering.getNoAwake() + ";" + magOrdering.getNoStudy() + ";"
                                            + magOrdering.getNoLarge() + ";" + magOrdering.getNoKm() + ";;");

                                writer.newLine();
                            } while (magOrdering.moveToNext());
                            // A blank line separates one publisher's block from the next.
                            writer.newLine();
                        }
                        magOrdering.close();
                    } while (ordering.moveToNext());
                }
                ordering.close();
            } else {
                // Ungrouped mode is driven by the per-language sums. includingZeros filters only
                // this cursor, because readOrdersForLanguage below is not passed the flag.
                MagazineOrderSumCursor sumCursor = _dbHelper.readMagOrderSum(includingZeros);
                if (sumCursor.moveToFirst()) {
                    writer.write(_dbHelper.getResourceString(R.string.export_csv_header_name));
                    writer.newLine();
                    do {
                        MagazineOrderCursor magOrdering = _dbHelper.readOrdersForLanguage(sumCursor.getLanguageId());
                        if (magOrdering.moveToFirst()) {
                            // The total row for the language, with the summed counts in the same
                            // column order as the publisher rows under it.
                            writer.write(_dbHelper.getLanguage(sumCursor.getLanguageId()).getName() + ";"
                                    + sumCursor.getSumWt() + ";" + sumCursor.getSumAwake() + ";"
                                    + sumCursor.getSumStudy() + ";" + sumCursor.getSumLarge() + ";"
                                    + sumCursor.getSumKm() + ";");
                            writer.newLine();
                            do {
                                // The publisher is looked up by id once for each order row.
                                PublisherDBO publisherDBO = _dbHelper.getPublisher(magOrdering.getPublisherId());
                                MagazineOrderChangeData data = _dbHelper.readOrderChangesForPublisher(
                                        magOrdering.getPublisherId(), magOrdering.getLanguageId());
                                if (data != null) {
                                    writer.write(publisherDBO.getName() + " " + publisherDBO.getFirstName() + ";"
                                            + magOrdering.getNoWt() + ";" + magOrdering.getNoAwake() + ";"
                                            + magOrdering.getNoStudy() + ";" + magOrdering.getNoLarge() + ";"
                                            + magOrdering.getNoKm() + ";" + data.toCSVString() + ";");
                                } else
                                    writer.write(publisherDBO.getName() + " " + publisherDBO.getFirstName() + ";"
                                            + magOrdering.getNoWt() + ";" + magOrdering.getNoAwake() + ";"
                                            + magOrdering.getNoStudy() + ";" + magOrdering.getNoLarge() + ";"
                                            + magOrdering.getNoKm() + ";;");

                                writer.newLine();
                            } while (magOrdering.moveToNext());
                            writer.newLine();
                        }
                        magOrdering.close();
                    } while (sumCursor.moveToNext());
                }
                sumCursor.close();
            }


            // Closing the writer flushes the last buffered text to the file before it is returned.
            writer.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Formats as dd.MM.yyyy HH:mm:ss using the default locale and time zone, and creates a new
     * formatter on every call.
     */
    public static String exportDate(Date changeDate) {
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        // A null date gives "-", which is what CongregationDBO writes for a missing change date.
        return changeDate != null ? f.format(changeDate) : "-";
    }
}

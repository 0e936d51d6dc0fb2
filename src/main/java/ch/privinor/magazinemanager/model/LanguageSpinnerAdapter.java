/*
 * Fills a spinner either with all languages a publisher has not ordered yet or with one given
 * language. Both setters clear the adapter first and return it, so calls can be chained.
 */
package ch.privinor.magazinemanager.model;

import android.content.Context;
import android.widget.ArrayAdapter;

import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.LanguageDBO;
import ch.privinor.magazinemanager.db.cursors.MagazineOrderCursor;

import java.util.ArrayList;

public class LanguageSpinnerAdapter extends ArrayAdapter<LanguageDBO> {

    private DBHelper _dbHelper;

    public LanguageSpinnerAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);

        // DB Helper initialisieren
        _dbHelper = DBHelper.getInstance(context);

        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public LanguageSpinnerAdapter setPublisher(int publisherId) {
        // Alle Sprachen von diesem Verlag ermitteln
        MagazineOrderCursor cursor = _dbHelper.readOrdersForPublisher(publisherId, true);
        ArrayList<LanguageDBO> languages = _dbHelper.getAllLanguages();

        // Adapater leeren
        clear();

        // Das Adapter mit allen Sprachen, die noch nicht für diesen Verlag bestellt wurden füllen
        for (LanguageDBO language : languages) {
            // Each language is checked against the publisher's orders and added only if none
            // exists for it.
            if (!cursor.hasAllreadyLanguageOrdered(language.getId())) {
                add(language);
            }
        }
        // The cursor is closed once the check loop is done.
        cursor.close();

        return this;
    }
    public LanguageSpinnerAdapter setLanguage(int languageId) {
        clear();

        // The spinner then holds exactly one entry, the language with this id.
        add(_dbHelper.getLanguage(languageId));

        return this;
    }
}

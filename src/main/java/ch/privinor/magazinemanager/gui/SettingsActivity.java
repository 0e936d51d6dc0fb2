/*
 * Preference screen whose congregation name and main language are read from and written through
 * DBHelper rather than kept only as preferences. onCreate fills the language choices from the
 * database, shows the stored values as summaries, and installs change listeners that write each
 * new value to the database before accepting it. exportData and importData report failures, and a
 * successful export's path, in a MessageBox; only a successful import sets the DATA_IMPORTED
 * result for the caller.
 */
package ch.privinor.magazinemanager.gui;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.io.File;

import ch.privinor.android.gui.MessageBox;
import ch.privinor.android.helper.StorageHelper;
import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.db.CongregationDBO;
import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.Exporter;
import ch.privinor.magazinemanager.db.Importer;
import ch.privinor.magazinemanager.model.Constants;

/**
 * Settings screen. The congregation's name and main language live in the database, not in the
 * preferences; ExportDialog and ImportDialog call exportData and importData back.
 */
public class SettingsActivity extends PreferenceActivity implements Constants {
    private DBHelper _dbHelper;

    @SuppressWarnings( "deprecation" )
    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        addPreferencesFromResource( R.xml.settings );
        _dbHelper = DBHelper.getInstance( this );

        EditTextPreference congregationName = (EditTextPreference) findPreference( "settings_congregation_name" );
        ListPreference mainLanguage = (ListPreference) findPreference( "settings_main_language" );
        // Entries and entry values are the same language names, so the chosen value is a name and
        // goes unchanged to updateDefaultLanguage.
        String[] languages = _dbHelper.getAllLanguagesAsStringArray();
        mainLanguage.setEntries( languages );
        mainLanguage.setEntryValues( languages );

        CongregationDBO congregation = _dbHelper.getCongregation();
        // With no congregation stored, both preferences keep their defaults and no summary, and
        // getDefaultLanguage is not asked at all.
        if ( congregation != null ) {
            congregationName.setText( congregation.getName() );
            congregationName.setSummary( congregation.getName() );
            mainLanguage.setValue( _dbHelper.getDefaultLanguage().getName() );
            mainLanguage.setSummary( mainLanguage.getValue() );
        }

        congregationName.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange ( Preference preference, Object newValue ) {
                // The database is written first; returning true then lets the preference keep the
                // new value as well.
                _dbHelper.updateCongregationName( (String) newValue );
                // The summary was set by hand in onCreate, so it is updated by hand here to match
                // the new value.
                preference.setSummary( (String) newValue );
                return true;
            }
        } );

        mainLanguage.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange ( Preference preference, Object newValue ) {
                _dbHelper.updateDefaultLanguage( (String) newValue );
                preference.setSummary( (String) newValue );
                return true;
            }
        } );
    }

    public void exportData ( boolean xml, boolean mainLanguage, boolean grouped ) {
        Exporter exporter = new Exporter( _dbHelper );
        File dir = StorageHelper.getDownloadDir();
        // XML export passes false as its second argument, while CSV takes the language and
        // grouping flags; a null file means the export failed.
        File file = xml ? exporter.exportDataToXml( dir, false ) : exporter.exportDataToCsv( dir, mainLanguage, grouped );

        if ( file != null ) {
            MessageBox.show( getString( R.string.title_exportData ), getString( R.string.message_exported, StorageHelper.getFilePath( file, 1 ) ), this );
        } else {
            MessageBox.show( getString( R.string.title_exportData ), getString( R.string.message_exportFailed ), this );
        }
    }

    public void importData ( File file ) {
        try {
            new Importer( _dbHelper ).importData( file );
            // Set only after importData returns, so any exception leaves the result unchanged and
            // shows its message instead.
            setResult( DATA_IMPORTED );
        } catch ( Exception e ) {
            MessageBox.show( getString( R.string.title_loadFile ), getString( R.string.message_importFailed, e.getMessage() ), this );
        }
    }
}

/*
 * Lists the languages still to be arranged for the current shipment, followed by an end-of-list
 * panel. Tapping a language opens ArrangeLanguageActivity with its id under LANGUAGE_ID. The
 * language cursor comes from DBHelper, filtered by the show_main_lang_arrange preference (default
 * true), and refreshLanguages replaces it after changes. repeateLanguage offers the languages
 * already arranged in a pick list that opens the same activity.
 */
package ch.privinor.magazinemanager.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.LanguageDBO;
import ch.privinor.magazinemanager.db.cursors.LanguageCursor;
import ch.privinor.magazinemanager.gui.ArrangeLanguageActivity;

import java.util.ArrayList;

public class ArrangeOverviewModel extends BaseAdapter implements Constants {

    private LanguageCursor _cursor;
    private Activity       _activity;
    private DBHelper       _dbHelper;
    private LanguageDBO    _selectedLanguage;
    /**
     * Kept as a field so the dialog's click handler can map the chosen index back to a language.
     */
    private ArrayList<LanguageDBO> _allreadyArrangedLanguages;

    public ArrangeOverviewModel(Activity activity, ListView listView) {
        _activity   = activity;
        _dbHelper   = DBHelper.getInstance(activity);
        _cursor     = _dbHelper.readLanguagesToArrange(ShipmentModel.getInstance().getShipment(), PreferenceManager.getDefaultSharedPreferences(_activity).getBoolean("settings_show_main_lang_arrange", true));

        listView.setAdapter(this);
    }

    public void refreshLanguages() {
        // The old cursor is closed before the new query replaces it.
        _cursor.close();
        _cursor     = _dbHelper.readLanguagesToArrange(ShipmentModel.getInstance().getShipment(), PreferenceManager.getDefaultSharedPreferences(_activity).getBoolean("settings_show_main_lang_arrange", true));

        notifyDataSetChanged();
    }

    public boolean clearShipmentIfEmpty() {
        return ShipmentModel.getInstance().clearShipmentIfEmpty();
    }

    @Override
    public int getCount() {
        // One extra row for the end panel.
        return _cursor.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(_activity);
        View           view;

        if (position == getCount() - 1) { // EOL panel
            view = inflater.inflate(R.layout.eol_panel, parent, false);
        } else {
            // A recycled view is reused only when its id equals R.id.textView; any view with
            // another id is replaced by a freshly inflated row.
            if (v == null || v.getId() != R.id.textView) {
                view = inflater.inflate(R.layout.simple_row, parent, false);
            } else {
                view = v;
            }

            // All rows share one cursor, so it must be moved to this position before reading.
            _cursor.moveToPosition(position);

            TextView text = (TextView) view.findViewById(R.id.textView);
            text.setText(_cursor.getShortName() + ", " + _cursor.getName());

            // The listener holds its own LanguageDBO built now, because the cursor will have moved
            // on by the time the row is tapped.
            view.setOnClickListener(new LanguageClickListener(new LanguageDBO(_cursor)));
        }

        return view;
    }

    public void repeateLanguage() {
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        String[] languages;

        _allreadyArrangedLanguages = _dbHelper.readLanguagesAllreadyArranged(ShipmentModel.getInstance().getShipment());
        languages = new String[_allreadyArrangedLanguages.size()];

        for (int i = 0; i < languages.length; i++) {
            // The dialog items keep the order of the list, so the clicked index which picks the
            // matching language.
            languages[i] = _allreadyArrangedLanguages.get(i).toLongString();
        }

        builder.setTitle(R.string.title_repeateLanguage);
        builder.setItems(languages, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // user clicked one of the items
                _selectedLanguage = _allreadyArrangedLanguages.get(which);

                Intent intent = new Intent(_activity, ArrangeLanguageActivity.class);
                intent.putExtra(LANGUAGE_ID, _selectedLanguage.getId());
                _activity.startActivity(intent);
            }
        });

        // create and show the alert dialog
        builder.show();
    }

    private class LanguageClickListener implements View.OnClickListener {

        private LanguageDBO _language;

        public LanguageClickListener(LanguageDBO language) {
            super();
            _language = language;
        }
        @Override
        public void onClick(View view) {
            _selectedLanguage = _language;

            Intent intent = new Intent(_activity, ArrangeLanguageActivity.class);
            intent.putExtra(LANGUAGE_ID, _selectedLanguage.getId());

            _activity.startActivity(intent);
        }

    }
}

/*
 * Lists all languages by name and lets the user add or edit them through LanguageDialog. The
 * adapter reads its rows from a DBHelper cursor. A long press on a row opens the dialog in edit
 * mode, while addLanguage opens it empty. When the dialog confirms, onOkClicked writes the change
 * and re-reads the cursor so the list refreshes.
 */
package ch.privinor.magazinemanager.model;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.privinor.android.gui.events.DialogButtonListener;
import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.LanguageDBO;
import ch.privinor.magazinemanager.db.cursors.LanguageCursor;
import ch.privinor.magazinemanager.gui.dialogs.LanguageDialog;

public class LanguageModel extends BaseAdapter implements DialogButtonListener<LanguageDialog> {

    private LanguageCursor _cursor;
    private Activity       _activity;
    private DBHelper       _dbHelper;
    /**
     * Id of the language passed to editLanguage, used by onOkClicked to update the right row.
     */
    private int            _selectedLanguageId;

    public LanguageModel(Activity activity, ListView listView) {
        _activity   = activity;
        _dbHelper   = DBHelper.getInstance(activity);
        _cursor     = _dbHelper.readAllLanguages();

        listView.setAdapter(this);
    }

    @Override
    public int getCount() {
        return _cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        _cursor.moveToPosition(position);
        // Each call builds a new LanguageDBO from the cursor's current row.
        return new LanguageDBO(_cursor);
    }

    @Override
    public long getItemId(int position) {
        _cursor.moveToPosition(position);

        return _cursor.getId();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(_activity);

        View view;

        // All rows share one layout, so any recycled view is reused.
        if (v == null ) {
            view = inflater.inflate(R.layout.simple_row, parent, false);
        } else {
            view = v;
        }

        _cursor.moveToPosition(position);

        TextView text = (TextView) view.findViewById(R.id.textView);
        text.setText(_cursor.getName());

        // The listener keeps its own LanguageDBO because the shared cursor moves on for other
        // rows.
        view.setOnLongClickListener(new LanguageLongClickListener(new LanguageDBO(_cursor)));

        return view;
    }

    public void addLanguage() {
        LanguageDialog langDlg = new LanguageDialog();
        langDlg.setButtonListener(this);
        // Registering this adapter as the listener makes onOkClicked run when the dialog confirms.
        langDlg.show(_activity.getFragmentManager(), "addLanguage");
    }

    public void editLanguage(LanguageDBO language) {
        // Stored before the dialog opens, because onOkClicked receives only the dialog and needs
        // this id to update.
        _selectedLanguageId = language.getId();

        LanguageDialog langDlg = new LanguageDialog();
        langDlg.setLanguage(language);
        langDlg.setButtonListener(this);
        langDlg.show(_activity.getFragmentManager(), "addLanguage");
    }

    @Override
    public void onOkClicked(LanguageDialog dialog) {

        if (dialog.isEditMode()) { // Update mode
            _dbHelper.updateLanguage(_selectedLanguageId, dialog.getLanguage(), dialog.getLanguageShort(), dialog.hasAwake());
        } else { // Insert mode
            _dbHelper.addLanguage(dialog.getLanguage(), dialog.getLanguageShort(), dialog.hasAwake());
        }

        // The old cursor is closed before the new read, and then the list is redrawn.
        _cursor.close();
        _cursor     = _dbHelper.readAllLanguages();

        notifyDataSetChanged();
    }

    /**
     * Cancel and delete need no action here.
     */
    @Override
    public void onCancelClicked(LanguageDialog dialog) {

    }

    @Override
    public void onDeleteClicked(LanguageDialog dialog) {

    }

    private class LanguageLongClickListener implements View.OnLongClickListener {

        private LanguageDBO _language;

        public LanguageLongClickListener(LanguageDBO language) {
            super();
            _language = language;
        }

        @Override
        public boolean onLongClick(View view) {
            editLanguage(_language);
            return true;
        }

    }
}

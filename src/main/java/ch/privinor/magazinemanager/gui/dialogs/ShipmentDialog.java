/*
 * Lets the user count the copies of each publication in a shipment for one language and issue,
 * starting from the amounts ordered for that issue. setLanguage must be called before the dialog
 * is created: it selects the language in the model from ShipmentModel.getInstance, loads the order
 * for the actual issue and copies its five counts into editable fields. Minus, plus and long-press
 * buttons change those counts, and each field shows "count/ordered". Stepping the issue reloads
 * the order and resets every count. The positive and negative buttons both hand the fragment to
 * the listener, which reads the results through the getters.
 */
package ch.privinor.magazinemanager.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import ch.privinor.android.gui.events.DialogButtonListener;
import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.db.LanguageDBO;
import ch.privinor.magazinemanager.db.MagazineOrderDBO;
import ch.privinor.magazinemanager.model.Issue;
import ch.privinor.magazinemanager.model.ShipmentModel;

public class ShipmentDialog extends DialogFragment {

    private LanguageDBO _selectedLanguage;
    /**
     * The instance from getInstance; it supplies the issue and the order for the actual issue.
     */
    private ShipmentModel _model = ShipmentModel.getInstance();
    /**
     * The order for the current issue. Its amounts appear after the slash in each field and are
     * never changed here.
     */
    private MagazineOrderDBO _order;

    /**
     * The counts the user edits. They start equal to the order, never drop below zero through the
     * minus buttons, and have no upper bound through the plus buttons.
     */
    private int _noWt;
    private int _noAwake;
    private int _noStudy;
    private int _noLarge;
    private int _noKm;

    private View _view;

    private DialogButtonListener<ShipmentDialog> _listener;

    /**
     * Editable only when the selected language has no usable short name; otherwise its row is
     * hidden.
     */
    private EditText _editTextAcronym;

    private EditText _editTextIssue;
    private EditText _editTextWt;
    private EditText _editTextAwake;
    private EditText _editTextStudy;
    private EditText _editTextLarge;
    private EditText _editTextKm;

    /**
     * The issue object taken from the model. The index-0 buttons step it and then reload the
     * order.
     */
    private Issue _issue;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        _view = inflater.inflate(R.layout.shipment_dialog, null);

        _editTextAcronym = (EditText) _view.findViewById(R.id.editTextAcronym);

        _editTextIssue = (EditText) _view.findViewById(R.id.editTextIssue);
        _editTextWt = (EditText) _view.findViewById(R.id.editTextWt);
        _editTextAwake = (EditText) _view.findViewById(R.id.editTextA);
        _editTextStudy = (EditText) _view.findViewById(R.id.editTextStudy);
        _editTextLarge = (EditText) _view.findViewById(R.id.editTextLarge);
        _editTextKm = (EditText) _view.findViewById(R.id.editTextKm);

        ((Button) _view.findViewById(R.id.buttonDecIssue)).setOnClickListener(new DecButtonListener(0));
        ((Button) _view.findViewById(R.id.buttonDecWt)).setOnClickListener(new DecButtonListener(1));
        ((Button) _view.findViewById(R.id.buttonDecA)).setOnClickListener(new DecButtonListener(2));
        ((Button) _view.findViewById(R.id.buttonDecStudy)).setOnClickListener(new DecButtonListener(3));
        ((Button) _view.findViewById(R.id.buttonDecLarge)).setOnClickListener(new DecButtonListener(4));
        ((Button) _view.findViewById(R.id.buttonDecKm)).setOnClickListener(new DecButtonListener(5));

        ((Button) _view.findViewById(R.id.buttonDecWt)).setOnLongClickListener(new ClearButtonListener(1));
        ((Button) _view.findViewById(R.id.buttonDecA)).setOnLongClickListener(new ClearButtonListener(2));
        ((Button) _view.findViewById(R.id.buttonDecStudy)).setOnLongClickListener(new ClearButtonListener(3));
        ((Button) _view.findViewById(R.id.buttonDecLarge)).setOnLongClickListener(new ClearButtonListener(4));
        ((Button) _view.findViewById(R.id.buttonDecKm)).setOnLongClickListener(new ClearButtonListener(5));

        ((Button) _view.findViewById(R.id.buttonIncIssue)).setOnClickListener(new IncButtonListener(0));
        ((Button) _view.findViewById(R.id.buttonIncWt)).setOnClickListener(new IncButtonListener(1));
        ((Button) _view.findViewById(R.id.buttonIncA)).setOnClickListener(new IncButtonListener(2));
        ((Button) _view.findViewById(R.id.buttonIncStudy)).setOnClickListener(new IncButtonListener(3));
        ((Button) _view.findViewById(R.id.buttonIncLarge)).setOnClickListener(new IncButtonListener(4));
        ((Button) _view.findViewById(R.id.buttonIncKm)).setOnClickListener(new IncButtonListener(5));

        builder.setTitle(R.string.title_shipment);

        // The listener reads the counts and acronym inside onOkClicked, before the dialog is
        // dismissed.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                _listener.onOkClicked(ShipmentDialog.this);
                dialog.dismiss();
            }
        });

        // Unlike the publisher dialog, cancel also notifies the listener before the dialog closes.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                _listener.onCancelClicked(ShipmentDialog.this);
                dialog.cancel();
            }
        });

        // _order and the counts must already exist here, because the fields below read them, so
        // setLanguage has to run before the dialog is created.
        _issue = _model.getIssue();

        _editTextIssue.setText(_issue.toString());
        // Both halves start equal. For example, an order of 12 shows "12/12" until the user
        // changes the count.
        _editTextWt.setText(_noWt + "/" + _order.getNoWt());
        _editTextAwake.setText(_noAwake + "/" + _order.getNoAwake());
        _editTextStudy.setText(_noStudy + "/" + _order.getNoStudy());
        _editTextLarge.setText(_noLarge + "/" + _order.getNoLarge());
        _editTextKm.setText(_noKm + "/" + _order.getNoKm());

        // When no language was set, the Km and acronym rows keep their layout defaults.
        if(_selectedLanguage != null) {
            // The Km row is shown only when the preference "settings_manage_km" is true, which
            // defaults to false.
            _view.findViewById(R.id.layoutKm).setVisibility(
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("settings_manage_km", false) ?
                            View.VISIBLE : View.GONE
            );

            // An empty short name or "?" means the language still needs an acronym, so its row
            // stays visible and takes focus after 50 ms. Otherwise the row is hidden and the user
            // cannot edit it.
            if(_selectedLanguage.getShortName().isEmpty() || _selectedLanguage.getShortName().equals("?")) {
                _editTextAcronym.postDelayed(new Runnable () {
                    public void run() {
                        _editTextAcronym.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(_editTextAcronym, 0);
                    }
                }, 50);
            } else {
                _view.findViewById(R.id.layoutAcronym).setVisibility(View.GONE);
            }
        }

        builder.setView(_view);

        return builder.create();
    }


    @Override
    public void onStart() {
        super.onStart();

        Resources resources = getResources();

        // The width comes from a dimension resource and the height wraps the content, applied
        // after super.onStart has shown the window.
        getDialog().getWindow().setLayout((int) resources.getDimension(R.dimen.dialog_shipment), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setButtonListener(DialogButtonListener<ShipmentDialog> listener) {
        _listener = listener;
    }

    /**
     * Switches the model to the language's id first, so getOrderForActualIssue returns that
     * language's order. Then it resets all five counts to the ordered amounts.
     */
    public void setLanguage(LanguageDBO language) {
        _selectedLanguage = language;
        _model.setLanguage(language.getId());

        _order = _model.getOrderForActualIssue();

        _noWt = _order.getNoWt();
        _noAwake = _order.getNoAwake();
        _noStudy = _order.getNoStudy();
        _noLarge = _order.getNoLarge();
        _noKm = _order.getNoKm();
    }

    /**
     * Returns the acronym field text whether or not its row is visible.
     */
    public String getAcronym() {
        return _editTextAcronym.getText().toString();
    }

    public int getNoWt() {
        return _noWt;
    }

    /**
     * Reports zero when the selected language has no Awake, whatever the user entered. For
     * example, a count of 5 returns 0 if hasAwake is false.
     */
    public int getNoAwake() {
        return _selectedLanguage.hasAwake() ? _noAwake : 0;
    }

    public int getNoStudy() {
        return _noStudy;
    }

    public int getNoLarge() {
        return _noLarge;
    }

    public int getNoKm() {
        return _noKm;
    }

    /**
     * Runs after _issue was stepped. It asks the model again for the order of the actual issue and
     * overwrites all five counts, so any edits the user made are lost.
     */
    private void updateIssue() {
        _order =  _model.getOrderForActualIssue();

        _noWt = _order.getNoWt();
        _noAwake = _order.getNoAwake();
        _noStudy = _order.getNoStudy();
        _noLarge = _order.getNoLarge();
        _noKm = _order.getNoKm();

        // Shows the issue through its toString, then rewrites every count field as "count/ordered"
        // from the new order.
        _editTextIssue.setText(_issue.toString());
        _editTextWt.setText(_noWt + "/" + _order.getNoWt());
        _editTextAwake.setText(_noAwake + "/" + _order.getNoAwake());
        _editTextStudy.setText(_noStudy + "/" + _order.getNoStudy());
        _editTextLarge.setText(_noLarge + "/" + _order.getNoLarge());
        _editTextKm.setText(_noKm + "/" + _order.getNoKm());
    }

    /**
     * Maps the button index to a row: 0 is the issue, 1 Wt, 2 Awake, 3 Study, 4 Large and 5 Km.
     * Only the issue case reloads the order; the others change one count and redraw its field.
     */
    private class DecButtonListener implements View.OnClickListener {

        private int _index;

        public DecButtonListener(int index) {
            _index = index;
        }

        @Override
        public void onClick(View v) {
            switch (_index) {
                case 0:
                    _issue.dec();
                    updateIssue();
                    break;

                case 1:
                    // Counts stop at zero. For example, "0/10" stays "0/10" however often minus is
                    // pressed.
                    if (_noWt > 0) _noWt--;
                    _editTextWt.setText(_noWt + "/" + _order.getNoWt());
                    break;

                case 2:
                    if (_noAwake > 0) _noAwake--;
                    _editTextAwake.setText(_noAwake + "/" + _order.getNoAwake());
                    break;

                case 3:
                    if (_noStudy > 0) _noStudy--;
                    _editTextStudy.setText(_noStudy + "/" + _order.getNoStudy());
                    break;

                case 4:
                    if (_noLarge > 0) _noLarge--;
                    _editTextLarge.setText(_noLarge + "/" + _order.getNoLarge());
                    break;

                case 5:
                    if (_noKm > 0) _noKm--;
                    _editTextKm.setText(_noKm + "/" + _order.getNoKm());
                    break;
            }
        }
    }

    /**
     * Uses the same index mapping as DecButtonListener, but with no upper limit, so a count can
     * exceed the order. For example, "10/10" becomes "11/10".
     */
    private class IncButtonListener implements View.OnClickListener {

        private int _index;

        public IncButtonListener(int index) {
            _index = index;
        }

        @Override
        public void onClick(View v) {
            switch (_index) {
                case 0:
                    // Stepping the issue forward discards the current counts through updateIssue,
                    // just as stepping back does.
                    _issue.inc();
                    updateIssue();
                    break;

                case 1:
                    _noWt++;
                    _editTextWt.setText(_noWt + "/" + _order.getNoWt());
                    break;

                case 2:
                    _noAwake++;
                    _editTextAwake.setText(_noAwake + "/" + _order.getNoAwake());
                    break;

                case 3:
                    _noStudy++;
                    _editTextStudy.setText(_noStudy + "/" + _order.getNoStudy());
                    break;

                case 4:
                    _noLarge++;
                    _editTextLarge.setText(_noLarge + "/" + _order.getNoLarge());
                    break;

                case 5:
                    _noKm++;
                    _editTextKm.setText(_noKm + "/" + _order.getNoKm());
                    break;
            }
        }
    }

    /**
     * Attached as a long-press action to the minus buttons of indices 1 to 5; it sets that count
     * straight to zero. Index 0 has no case here, so a long press cannot clear the issue.
     */
    private class ClearButtonListener implements View.OnLongClickListener {

        private int _index;

        public ClearButtonListener(int index) {
            _index = index;
        }

        @Override
        public boolean onLongClick(View v) {
            switch (_index) {
                case 1:
                    _noWt = 0;
                    _editTextWt.setText(_noWt + "/" + _order.getNoWt());
                    break;

                case 2:
                    _noAwake = 0;
                    _editTextAwake.setText(_noAwake + "/" + _order.getNoAwake());
                    break;

                case 3:
                    _noStudy = 0;
                    _editTextStudy.setText(_noStudy + "/" + _order.getNoStudy());
                    break;

                case 4:
                    _noLarge = 0;
                    _editTextLarge.setText(_noLarge + "/" + _order.getNoLarge());
                    break;

                case 5:
                    _noKm = 0;
                    _editTextKm.setText(_noKm + "/" + _order.getNoKm());
                    break;
            }

            // Returning true marks the long press as handled, so releasing the button does not
            // also trigger the decrement click.
            return true;
        }
    }

}

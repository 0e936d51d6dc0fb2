/*
 * Drives the list for arranging one language's shipments. The constructor loads the language by
 * id, reads the km setting and attaches itself as the ListView's adapter. setShipment pulls the
 * arranged shipments from the shared ShipmentModel instance and refreshes the list. getView draws
 * one row per shipment with counts, colors and background, then a last end-of-list panel.
 * moreIssues and finishLanguage hand the same shipment list to DBHelper to be saved, and
 * finishLanguage also closes the activity.
 */
package ch.privinor.magazinemanager.model;

import android.app.Activity;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.privinor.android.gui.MessageBox;
import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.LanguageDBO;
import ch.privinor.magazinemanager.db.MagazineOrderDBO;
import ch.privinor.magazinemanager.db.MagazineShipmentDBO;
import ch.privinor.magazinemanager.gui.dialogs.ShipmentDialog;

import java.util.ArrayList;

public class ArrangeLanguageModel extends BaseAdapter implements Constants {

    private Activity    _activity;
    private LanguageDBO _language;
    private DBHelper               _dbHelper;
    private ArrayList<MagazineShipmentDBO> _shipments;
    private ShipmentModel          _model      = ShipmentModel.getInstance();
    /**
     * Whether the km column is shown; copied from the preference in the constructor.
     */
    private boolean                _showKm     = false;

    /**
     * Marks rows inflated here, so a recycled view of another kind, such as the end panel, is
     * never rebound as a shipment row.
     */
    private final int VIEW_ID = 1;

    public ArrangeLanguageModel(Activity activity, ListView listView, int languageId) {
        _activity   = activity;
        _dbHelper   = DBHelper.getInstance(activity);
        _language   = _dbHelper.getLanguage(languageId);

        // The same flag is passed to ShipmentModel, so the list and the model agree on whether km
        // counts are used.
        _model.setShowKm(_showKm = PreferenceManager.getDefaultSharedPreferences(_activity).getBoolean("settings_manage_km", false));

        listView.setAdapter(this);
    }

    @Override
    public int getCount() {
        // One extra item for the end panel; before setShipment is called, the list holds only that
        // panel.
        return _shipments != null ? _shipments.size() + 1 : 1;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(_activity);
        View           view;

        if (position == getCount() - 1) { // EOL panel
            view = inflater.inflate(R.layout.eol_panel, parent, false);
        } else {
            if (convertView == null || convertView.getId() != VIEW_ID) {

                int listWidth   = parent.getWidth();
                // Without km there are four count columns of an eighth each, and with km five of a
                // tenth each; either way they fill half the width. For an 800 px list, the
                // language column gets 400 and the columns 100 or 80 each.
                int columnWidth = listWidth / (_showKm ? 10 : 8);

                view = inflater.inflate(R.layout.language_panel, parent, false);
                ((TextView) view.findViewById(R.id.textViewLanguage)).setWidth(listWidth / 2);
                ((TextView) view.findViewById(R.id.textViewWt)).setWidth(columnWidth);
                ((TextView) view.findViewById(R.id.textViewAwake)).setWidth(columnWidth);
                ((TextView) view.findViewById(R.id.textViewStudy)).setWidth(columnWidth);
                ((TextView) view.findViewById(R.id.textViewLarge)).setWidth(columnWidth);
                ((TextView) view.findViewById(R.id.textViewKm)).setWidth(columnWidth);

                view.setLongClickable(true);
                view.setId(VIEW_ID);
            } else {
                view = convertView;
            }

            // Every position below getCount() - 1 indexes straight into _shipments.
            MagazineShipmentDBO shipment = _shipments.get(position);

            TextView langView        = (TextView) view.findViewById(R.id.textViewLanguage);
            TextView wtView          = (TextView) view.findViewById(R.id.textViewWt);
            TextView awakeView       = (TextView) view.findViewById(R.id.textViewAwake);
            TextView studyView       = (TextView) view.findViewById(R.id.textViewStudy);
            TextView largeView       = (TextView) view.findViewById(R.id.textViewLarge);
            TextView kmView          = (TextView) view.findViewById(R.id.textViewKm);

            // A publisher id of 0 or less marks the remnants entry, which is shown with a fixed
            // label.
            if (shipment.getPublisherId() > 0) {
                langView.setText(_dbHelper.getPublisher(shipment.getPublisherId()).getFullName());
            } else {
                langView.setText(_activity.getResources().getString(R.string.view_remnants));
            }

            if (_language.hasAwake()) {
                awakeView.setText("" + shipment.getNoAwake());
            } else {
                // Languages without Awake show a dash instead of a count.
                awakeView.setText("-");
            }

            wtView.setText("" + shipment.getNoWt());
            studyView.setText("" + shipment.getNoStudy());
            largeView.setText("" + shipment.getNoLarge());
            kmView.setText("" + shipment.getNoKm());

            // Each count is green when its difference is positive, red when negative and black
            // when zero; a Wt difference of -2 shows the Wt count in red.
            wtView.setTextColor(shipment.getNoWtDiff()    != 0 ? (shipment.getNoWtDiff()    > 0 ? DARK_GREEN : Color.RED) : Color.BLACK);
            awakeView.setTextColor(shipment.getNoAwakeDiff() != 0 ? (shipment.getNoAwakeDiff() > 0 ? DARK_GREEN : Color.RED) : Color.BLACK);
            studyView.setTextColor(shipment.getNoStudyDiff() != 0 ? (shipment.getNoStudyDiff() > 0 ? DARK_GREEN : Color.RED) : Color.BLACK);
            largeView.setTextColor(shipment.getNoLargeDiff() != 0 ? (shipment.getNoLargeDiff() > 0 ? DARK_GREEN : Color.RED) : Color.BLACK);
            kmView.setTextColor(shipment.getNoKmDiff()    != 0 ? (shipment.getNoKmDiff()    > 0 ? DARK_GREEN : Color.RED) : Color.BLACK);

            // Hides the km column when km is off, even though its width was set above.
            view.findViewById(R.id.textViewKm).setVisibility(_showKm ? View.VISIBLE : View.GONE);

            // Remnants rows are always light red; other rows are light gray at even positions and
            // white at odd ones.
            if (shipment.isRemnantsShipment()) {
                view.setBackgroundColor(LIGHT_RED);
            } else if ((position % 2) == 0) {
                view.setBackgroundColor(Color.LTGRAY);
            } else {
                view.setBackgroundColor(Color.WHITE);
            }
        }

        return view;
    }

    public void setShipment(ShipmentDialog shipmentDialog) {
        _shipments = _model.getArrangedOrders(shipmentDialog);

        // Evtl. Sprachkürzel setzen
        if ((_language.getShortName().isEmpty() || _language.getShortName().equals("?")) &&
                !shipmentDialog.getAcronym().isEmpty()) {
            // The acronym goes into both the database and the in-memory object, so later calls see
            // it without reloading. This happens only when the short name is empty or "?" and the
            // dialog has an acronym.
            _dbHelper.updateLanguage(_language, shipmentDialog.getAcronym());
            _language.setShortName(shipmentDialog.getAcronym());
        }

        notifyDataSetChanged();

        // The warning comes after the refresh, so the list already shows the arranged result
        // behind it.
        if (ShipmentModel.getInstance().hasArrangeProblem()) {
            MessageBox.show(_activity.getResources().getString(R.string.title_warning),
                    _activity.getResources().getString(R.string.message_arrangeProblem), _activity);
        }
    }

    public String getLanguageName() {
        return _language.getName();
    }

    public LanguageDBO getLanguage() {
        return _language;
    }

    public MagazineOrderDBO readMagOrderSum() {
        return _dbHelper.readMagOrderSum(_language.getId());
    }

    /**
     * Saves the current shipments under the model's shipment and issue while leaving the activity
     * open.
     */
    public void moreIssues() {
        _dbHelper.addShipments(_model.getShipment(), _model.getIssue().getIssue(), _shipments);
    }

    public void finishLanguage() {
        // Saves the same way as moreIssues, then closes the activity.
        _dbHelper.addShipments(_model.getShipment(), _model.getIssue().getIssue(), _shipments);

        _activity.finish();
    }

}

/*
 * Screen for arranging the magazines of one language within the current shipment. The language
 * comes from the LANGUAGE_ID intent extra, and an ArrangeLanguageModel fills the list.
 * ShipmentDialog opens on every start and again after "more". The dialog's OK hands it to the
 * model, and Cancel leaves the screen. The Finished and More buttons are enabled only while the
 * end of the list is visible. The screen is kept on from onCreate until onStop.
 */
package ch.privinor.magazinemanager.gui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import ch.privinor.android.gui.events.DialogButtonListener;
import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.gui.dialogs.ShipmentDialog;
import ch.privinor.magazinemanager.model.ArrangeLanguageModel;
import ch.privinor.magazinemanager.model.Constants;

public class ArrangeLanguageActivity extends Activity implements DialogButtonListener<ShipmentDialog>, Constants {
    /**
     * Created in onCreate and used by every listener and dialog callback afterwards.
     */
    private ArrangeLanguageModel _model;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        setupActionBar();
        setContentView( R.layout.shipment_view );

        ListView listview = (ListView) findViewById( R.id.listViewOrders );
        // Falls back to language id 1 when the caller supplied no extra.
        int languageId = getIntent().getIntExtra( LANGUAGE_ID, 1 );
        _model = new ArrangeLanguageModel( this, listview, languageId );

        boolean isManageKm = PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( "settings_manage_km", false );
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The name column takes half the width and the other half is split among the count
        // columns. With 1080 pixels and km shown, each slot is 1080/10 = 108, so the five columns
        // fill 540. Without km it is 1080/8 = 135, so the four visible columns also fill 540.
        int colSlot = metrics.widthPixels / ( isManageKm? 10 : 8 );
        ( (TextView) findViewById( R.id.textViewNameTitle ) ).setWidth( metrics.widthPixels / 2 );
        ( (TextView) findViewById( R.id.textViewWt ) ).setWidth( colSlot );
        ( (TextView) findViewById( R.id.textViewAwake ) ).setWidth( colSlot );
        ( (TextView) findViewById( R.id.textViewStudy ) ).setWidth( colSlot );
        ( (TextView) findViewById( R.id.textViewLarge ) ).setWidth( colSlot );
        ( (TextView) findViewById( R.id.textViewKm ) ).setWidth( colSlot );

        // GONE removes the km header from layout, which is why the slot divisor drops to 8.
        findViewById( R.id.textViewKm ).setVisibility( isManageKm? View.VISIBLE : View.GONE );

        final Button buttonFinished = (Button) findViewById( R.id.buttonFinished );
        final Button buttonMore = (Button) findViewById( R.id.buttonMore );
        setTitle( getResources().getString( R.string.title_arrange ) + ": " +  _model.getLanguageName() );

        listview.setOnScrollListener( new AbsListView.OnScrollListener() {
            // The fit check below runs once, on the first onScroll callback only.
            boolean _isFirst = true;

            @Override
            public void onScrollStateChanged ( AbsListView view, int scrollState ) {
            }

            @Override
            public void onScroll ( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
                if ( _isFirst ) {
                    _isFirst = false;
                    // Equal counts mean the whole list fits on screen without scrolling.
                    if ( totalItemCount == visibleItemCount ) {
                        view.setBackgroundColor( 0xFEFFFF );
                    }
                }

                // the buttons only become usable once the end of the list has been reached
                buttonFinished.setEnabled( firstVisibleItem + visibleItemCount >= totalItemCount );
                // For example, first 3, visible 7 and total 10 gives 10 >= 10, so both buttons are
                // enabled. An empty list gives 0 >= 0, so both are enabled at once.
                buttonMore.setEnabled( firstVisibleItem + visibleItemCount >= totalItemCount );
            }
        } );

        buttonFinished.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {
                _model.finishLanguage();
            }
        } );

        buttonMore.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {
                // The model is updated before the dialog opens, so the dialog is shown for the
                // state moreIssues leaves.
                _model.moreIssues();
                showShipmentDialog();
            }
        } );

        // Keeps the display awake while arranging; the flag is cleared in onStop.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        super.onCreate( savedInstanceState );
    }

    @Override
    protected void onStart ( ) {
        super.onStart();
        // Runs on every start, including a return from the background, so the dialog reappears
        // each time.
        showShipmentDialog();
    }

    @Override
    protected void onStop ( ) {
        super.onStop();
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

    private void setupActionBar ( ) {
        getActionBar().setDisplayHomeAsUpEnabled( true );
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        switch ( item.getItemId() ) {
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask( this );
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onOkClicked ( ShipmentDialog dialog ) {
        // The model reads the entered shipment data from the dialog itself.
        _model.setShipment( dialog );
    }

    @Override
    public void onCancelClicked ( ShipmentDialog dialog ) {
        // Cancelling the dialog abandons this screen and returns to the parent activity.
        NavUtils.navigateUpFromSameTask( this );
    }

    @Override
    public void onDeleteClicked ( ShipmentDialog dialog ) {
        //do nothing
    }

    private void showShipmentDialog ( ) {
        // A fresh dialog is built each time and shown under the tag "shipment".
        ShipmentDialog shipmentDialog = new ShipmentDialog();
        shipmentDialog.setButtonListener( this );
        shipmentDialog.setLanguage( _model.getLanguage() );
        shipmentDialog.show( getFragmentManager(), "shipment" );
    }
}

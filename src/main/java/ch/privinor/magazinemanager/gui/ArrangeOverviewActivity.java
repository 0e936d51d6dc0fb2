/*
 * Overview screen for arranging a shipment by language. ArrangeOverviewModel lists the languages
 * of the shipment held by the shared ShipmentModel singleton. Finishing marks the shipment done,
 * exports all data as XML to the download folder and returns MAGS_SHIPPED to the caller. Going up
 * deletes the shipment if it is empty. Each onResume reloads the languages and rebuilds the menu.
 * The "repeat language" item is therefore enabled only after at least one language is arranged.
 */
package ch.privinor.magazinemanager.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import ch.privinor.android.helper.StorageHelper;
import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.Exporter;
import ch.privinor.magazinemanager.model.ArrangeOverviewModel;
import ch.privinor.magazinemanager.model.Constants;
import ch.privinor.magazinemanager.model.ShipmentModel;

public class ArrangeOverviewActivity extends Activity implements Constants {
    /**
     * Set in onCreate; used by the menu handlers and onResume.
     */
    private ArrangeOverviewModel _model;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        setupActionBar();
        setContentView( R.layout.arrange_view );

        ListView listview = (ListView) findViewById( R.id.listViewOrders );
        final Button button = (Button) findViewById( R.id.buttonFinished );

        _model = new ArrangeOverviewModel( this, listview );

        listview.setOnScrollListener( new AbsListView.OnScrollListener() {
            boolean _isFirst = true;

            @Override
            public void onScrollStateChanged ( AbsListView view, int scrollState ) {
            }

            @Override
            public void onScroll ( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
                // As in the language screen, the fit check runs once on the first onScroll
                // callback.
                if ( _isFirst ) {
                    _isFirst = false;
                    if ( totalItemCount == visibleItemCount ) {
                        view.setBackgroundColor( 0xFEFFFF );
                    }
                }

                // the button only becomes usable once the end of the list has been reached
                button.setEnabled( firstVisibleItem + visibleItemCount >= totalItemCount );
            }
        } );

        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {
                // Finishing comes first so the export reads the state finishShipment leaves.
                // MAGS_SHIPPED is then returned to the caller.
                ShipmentModel.getInstance().finishShipment();
                Exporter exporter = new Exporter( DBHelper.getInstance( ArrangeOverviewActivity.this ) );
                // The export runs synchronously on the UI thread before the result is set.
                exporter.exportDataToXml( StorageHelper.getDownloadDir(), true );
                setResult( MAGS_SHIPPED );
                // setResult comes before finish so the caller receives MAGS_SHIPPED.
                finish();
            }
        } );

        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        super.onCreate( savedInstanceState );
    }

    private void setupActionBar ( ) {
        getActionBar().setDisplayHomeAsUpEnabled( true );
    }

    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        getMenuInflater().inflate( R.menu.arrange, menu );

        // Queries the database each time the menu is built, so the count reflects arrangements
        // made on other screens.
        int alreadyDoneCount = DBHelper.getInstance( this ).readLanguagesAllreadyArranged( ShipmentModel.getInstance().getShipment() ).size();
        // With zero arranged languages the repeat item is disabled.
        menu.findItem( R.id.menu_repeateLanguage ).setEnabled( alreadyDoneCount > 0 );

        return true;
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        switch ( item.getItemId() ) {
        case android.R.id.home:
            // MAGS_SHIPPED is set only when the shipment was kept. A deleted empty shipment
            // returns without it.
            boolean shipmentDeleted = _model.clearShipmentIfEmpty();
            if ( !shipmentDeleted ) {
                setResult( MAGS_SHIPPED );
            }
            finish();
            return true;
        case R.id.menu_repeateLanguage:
            // Only offered when the menu enabled it, meaning at least one language has been
            // arranged.
            _model.repeateLanguage();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onStop ( ) {
        super.onStop();
        // Pairs with the flag added in onCreate, so the screen may sleep once the activity is
        // hidden.
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

    @Override
    public void onResume ( ) {
        super.onResume();
        _model.refreshLanguages();
        // Forces onCreateOptionsMenu to run again so the repeat item's enabled state matches the
        // refreshed languages.
        invalidateOptionsMenu();
    }
}

/*
 * Order-entry screen: a MagazineOrderModel fills the list, and the header columns are sized to the
 * screen width. The km column appears only when the "settings_manage_km" preference is on. The
 * Ordered button is enabled only once the list end is visible. Pressing it records the order
 * through the model, exports all data as XML to the download folder and closes the screen without
 * setting a result.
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

import ch.privinor.android.helper.StorageHelper;
import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.db.DBHelper;
import ch.privinor.magazinemanager.db.Exporter;
import ch.privinor.magazinemanager.model.Constants;
import ch.privinor.magazinemanager.model.MagazineOrderModel;

public class MagazineOrderActivity extends Activity implements Constants {
    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        setupActionBar();
        setContentView( R.layout.order_view );

        ListView listview = (ListView) findViewById( R.id.listViewOrders );

        // Declared final so the click listener can capture it; the activity keeps no field for it.
        final MagazineOrderModel model = new MagazineOrderModel( this, listview );

        boolean isManageKm = PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( "settings_manage_km", false );
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Half the width goes to the language column and the rest is split into 10 slots with km
        // shown, or 8 without. At 800 pixels that is 80 or 100 pixels per column.
        int colSlot = metrics.widthPixels / ( isManageKm? 10 : 8 );
        ( (TextView) findViewById( R.id.textViewLanguage ) ).setWidth( metrics.widthPixels / 2 );
        ( (TextView) findViewById( R.id.textViewWt ) ).setWidth( colSlot );
        ( (TextView) findViewById( R.id.textViewAwake ) ).setWidth( colSlot );
        ( (TextView) findViewById( R.id.textViewStudy ) ).setWidth( colSlot );
        ( (TextView) findViewById( R.id.textViewLarge ) ).setWidth( colSlot );
        ( (TextView) findViewById( R.id.textViewKm ) ).setWidth( colSlot );

        // GONE frees the km column's space, matching the smaller divisor.
        findViewById( R.id.textViewKm ).setVisibility( isManageKm? View.VISIBLE : View.GONE );

        final Button button = (Button) findViewById( R.id.buttonOrderd );

        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {
                // onOrdered runs first so the export written next is made after its changes.
                model.onOrdered();
                Exporter exporter = new Exporter( DBHelper.getInstance( MagazineOrderActivity.this ) );
                exporter.exportDataToXml( StorageHelper.getDownloadDir(), true );
                // Closes without setResult, so the caller sees the default canceled result.
                finish();
            }
        } );

        listview.setOnScrollListener( new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged ( AbsListView view, int scrollState ) {
            }

            @Override
            public void onScroll ( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
                // the button only becomes usable once the end of the list has been reached
                button.setEnabled( firstVisibleItem + visibleItemCount >= totalItemCount );
            }
        } );

        // The screen stays on until onStop clears the flag.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        super.onCreate( savedInstanceState );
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
}

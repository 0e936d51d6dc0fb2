/*
 * Read-only summary of orders shown in an expandable list, with the same header sizing as the
 * order screen. MagazineOrderSumModel is built over the list view. The km column is shown and
 * given space only when "settings_manage_km" is on. The only interaction handled here is up
 * navigation.
 */
package ch.privinor.magazinemanager.gui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.model.MagazineOrderSumModel;

public class MagazineOrderSumActivity extends Activity {
    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        setupActionBar();
        setContentView( R.layout.order_sum_view );

        ExpandableListView listview = (ExpandableListView) findViewById( R.id.listViewOrders );

        // The activity keeps no reference to the model, so nothing here calls into it after
        // construction.
        new MagazineOrderSumModel( this, listview );

        boolean isManageKm = PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( "settings_manage_km", false );
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The name header takes half the width. The count columns share the rest: 10 slots with
        // km, 8 without, so at 1000 pixels each is 100 or 125.
        int colSlot = metrics.widthPixels / ( isManageKm? 10 : 8 );
        ( (TextView) findViewById( R.id.textViewLanguage ) ).setWidth( metrics.widthPixels / 2 );
        ( (TextView) findViewById( R.id.textViewWt ) ).setWidth( colSlot );
        ( (TextView) findViewById( R.id.textViewAwake ) ).setWidth( colSlot );
        ( (TextView) findViewById( R.id.textViewStudy ) ).setWidth( colSlot );
        ( (TextView) findViewById( R.id.textViewLarge ) ).setWidth( colSlot );
        ( (TextView) findViewById( R.id.textViewKm ) ).setWidth( colSlot );

        // Hiding with GONE keeps the four remaining columns filling the freed half.
        findViewById( R.id.textViewKm ).setVisibility( isManageKm? View.VISIBLE : View.GONE );
        super.onCreate( savedInstanceState );
    }

    private void setupActionBar ( ) {
        getActionBar().setDisplayHomeAsUpEnabled( true );
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        switch ( item.getItemId() ) {
        case android.R.id.home:
            // Up returns to the parent activity declared for this screen.
            NavUtils.navigateUpFromSameTask( this );
            return true;
        }
        return super.onOptionsItemSelected( item );
    }
}

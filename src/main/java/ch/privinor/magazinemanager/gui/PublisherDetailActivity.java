/*
 * Detail screen for the publisher whose id arrives as the PUBLISHER_ID extra. A
 * PublisherDetailModel supplies the adapters for the shipment list and the order list, and the
 * menu forwards editing and deleting to it.
 */
package ch.privinor.magazinemanager.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.ListView;

import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.model.Constants;
import ch.privinor.magazinemanager.model.PublisherDetailModel;

/**
 * Shipment and order history of one publisher; its menu edits or deletes the publisher.
 */
public class PublisherDetailActivity extends Activity implements Constants {
    private PublisherDetailModel _model;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        getActionBar().setDisplayHomeAsUpEnabled( true );
        setContentView( R.layout.publisher_detail_view );

        // Without the extra the id defaults to 0; the adapters below are taken from this model, so
        // it must exist before they are set.
        _model = new PublisherDetailModel( this, getIntent().getIntExtra( PUBLISHER_ID, 0 ) );

        ( (ExpandableListView) findViewById( R.id.listViewShipments ) ).setAdapter( _model.getShipmentHistoryAdapter() );
        ( (ListView) findViewById( R.id.listViewOrderHistory ) ).setAdapter( _model.getOrderHistoryAdapter() );
    }

    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        getMenuInflater().inflate( R.menu.publisher_detail, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        switch ( item.getItemId() ) {
        case android.R.id.home:
            // finish keeps the result that an edit has set.
            finish();
            return true;
        // Editing and deleting happen in the model; this activity only dispatches the menu items.
        case R.id.menu_editPublisher:
            _model.editPublisher();
            return true;
        case R.id.menu_deletePublisher:
            _model.deletePublisher();
            return true;
        }
        // Other items go to the platform's default handling.
        return super.onOptionsItemSelected( item );
    }
}

/*
 * Main screen that hands the publisher list view to PublisherModel and either shows the tutorial
 * or runs the test setup on start. Its menu starts the other screens, and only arrange and
 * settings are started for a result. onActivityResult gives the model the list view again after
 * settings and reloads the list when settings closes or a result code marks changed data.
 */
package ch.privinor.magazinemanager.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.model.Constants;
import ch.privinor.magazinemanager.model.PublisherModel;

/**
 * Launcher: the publisher list. Its menu opens every other screen; results that change the data
 * reload the list.
 */
public class MainActivity extends Activity implements Constants {
    private PublisherModel _model;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.publisher_view );

        // The model is got through getInstance with this activity and the list view, and
        // onActivityResult makes the same call again after settings.
        _model = PublisherModel.getInstance( this, (ExpandableListView) findViewById( R.id.listViewPublishers ) );

        // The tutorial's close button runs testSetup itself.
        if ( !_model.showTutorial( false ) ) {
            _model.testSetup();
        }
    }

    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        getMenuInflater().inflate( R.menu.main, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        switch ( item.getItemId() ) {
        case R.id.menu_addPublisher:
            _model.addPublisher();
            return true;
        case R.id.menu_order:
            startActivity( new Intent( this, MagazineOrderActivity.class ) );
            return true;
        case R.id.menu_orderSum:
            startActivity( new Intent( this, MagazineOrderSumActivity.class ) );
            return true;
        case R.id.menu_arrange:
            // Arrange is started for a result so that its result code can trigger a reload in
            // onActivityResult.
            startActivityForResult( new Intent( this, ArrangeOverviewActivity.class ), REQUEST_ARRANGE );
            return true;
        case R.id.menu_languages:
            startActivity( new Intent( this, LanguageActivity.class ) );
            return true;
        case R.id.menu_settings:
            startActivityForResult( new Intent( this, SettingsActivity.class ), REQUEST_SETTINGS );
            return true;
        case R.id.menu_tutorial:
            _model.showTutorial( true );
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // Settings may switch the KM column, so the list is handed to the model again whatever
        // the result: a new adapter inflates the rows anew with the new column widths.
        if ( requestCode == REQUEST_SETTINGS ) {
            _model = PublisherModel.getInstance( this, (ExpandableListView) findViewById( R.id.listViewPublishers ) );
        }
        // A settings request reloads the list whatever its result code. For any other request,
        // only the four data-change codes reload it. An import in settings sets DATA_IMPORTED, but
        // the settings request alone already causes the reload.
        if ( requestCode == REQUEST_SETTINGS || resultCode == PUBLISHER_DELETED || resultCode == PUBLISHER_EDITED
                || resultCode == DATA_IMPORTED || resultCode == MAGS_SHIPPED ) {
            _model.reload();
        }
    }
}

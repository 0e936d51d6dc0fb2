/*
 * Shows the list of languages through a LanguageModel bound to the list view, and routes the up
 * button and the add item of the options menu.
 */
package ch.privinor.magazinemanager.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import ch.privinor.magazinemanager.R;
import ch.privinor.magazinemanager.model.LanguageModel;

/**
 * Lists the languages; a long press edits one and the menu adds one.
 */
public class LanguageActivity extends Activity {
    private LanguageModel _model;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        getActionBar().setDisplayHomeAsUpEnabled( true );
        setContentView( R.layout.language_view );

        // The list view exists only after setContentView has inflated the layout, so the model has
        // to be built here, after that call.
        _model = new LanguageModel( this, (ListView) findViewById( R.id.listViewLanguages ) );
    }

    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        getMenuInflater().inflate( R.menu.language, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        switch ( item.getItemId() ) {
        case android.R.id.home:
            finish();
            return true;
        // Adding a language is left to the model, which owns the list and its rows.
        case R.id.menu_addLanguage:
            _model.addLanguage();
            return true;
        }
        // Items not handled here fall through to the platform's default handling.
        return super.onOptionsItemSelected( item );
    }
}

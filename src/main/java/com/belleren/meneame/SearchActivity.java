/*
 * Shows the search results screen, whose subtitle quotes the readable query taken from the intent
 * extra. It hands one PullToRefreshAttacher to callers through getRefreshAttacher. The static
 * INSTANCE and the attacher are both set before setContentView, so they already exist while the
 * layout is inflated. The Up button leads back to MainActivity.
 */
package com.belleren.meneame;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.belleren.meneame.pulltorefresh.PullToRefreshAttacher;

import org.holoeverywhere.app.Activity;

public class SearchActivity extends Activity {

	public static SearchActivity INSTANCE;
	PullToRefreshAttacher mPullToRefreshAttacher;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		INSTANCE = this;

		//Inicializa el mPullToRefreshAttacher, forzando su instanciacion.
		mPullToRefreshAttacher = new PullToRefreshAttacher(this);
		
		// Set the content
		setContentView(R.layout.activity_search);

		// Set the title.
		getSupportActionBar().setSubtitle("Resultado de buscar \"" + getIntent().getStringExtra(Constants.READABLE_QUERY_ARGUMENT) + "\"");
        // Habilita el boton para volver arriba.
    	getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_meneame));
	}
	
	// Forma muy poco ortodoxa de mantener un PullToRefreshAttacher.
	public PullToRefreshAttacher getRefreshAttacher(){
		// Every call returns the same attacher, unlike MainActivity, which steps through its list.
		return mPullToRefreshAttacher;
	}

    public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = false;
    	switch (item.getItemId()) {
			// CLEAR_TOP closes any activities above an existing MainActivity in the task, so it
			// comes back to the front instead of being stacked again.
			case android.R.id.home:
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				toReturn = true;
				break;
			default:
				// Any other item is passed to the superclass, and its result is returned.
				toReturn = super.onOptionsItemSelected(item);
    	}
		return toReturn;
    }
}

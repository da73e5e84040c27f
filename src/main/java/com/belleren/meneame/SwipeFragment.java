package com.belleren.meneame;

import android.os.Bundle;

import org.holoeverywhere.app.TabSwipeFragment;

/**
 * Pestañas deslizables; cada una es una ListFragment con la URL de su feed.
 */
public class SwipeFragment extends TabSwipeFragment{
	public void onHandleTabs() {
		addCategory("Portada","http://www.meneame.net/rss2.php?meta=0");
		addCategory("Pendientes","http://www.meneame.net/rss2.php?status=queued&meta=0");
	}
	
	// Pasar un parametro a un Fragment sin usar su constructor por defecto.
	public void addCategory(String pName, String pFeedUrl) {
		Bundle bundle = new Bundle();
		// La ListFragment lee esta clave de sus argumentos.
		bundle.putString(Constants.URL_ARGUMENT, pFeedUrl);
		addTab(pName, ListFragment.class, bundle);
	}
}

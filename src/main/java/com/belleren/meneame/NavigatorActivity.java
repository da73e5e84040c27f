package com.belleren.meneame;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ProgressBar;

/**
 * Muestra en un WebView la Uri recibida en el extra "ARGUMENT", con progreso de carga y opción de
 * abrirla en el navegador externo.
 */
public class NavigatorActivity extends Activity {
	private Uri uri;
	private WebView webView;
	private WebSettings webSettings;
	private ProgressBar progressBar;

	 @SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the message from the intent
		Intent intent = getIntent();
		// Si falta el extra, uri es null y la llamada a getHost() de abajo falla.
		uri = intent.getParcelableExtra(Constants.ARGUMENT);
		
		// Set the content
		setContentView(R.layout.activity_navigator);
		
		// Set the title.
		getSupportActionBar().setSubtitle(uri.getHost());
		
        // Habilita el boton para volver arriba.
    	getSupportActionBar().setHomeButtonEnabled(true);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
        // Set the icon.
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_meneame));
			
		// ProgressBar shows the loading progress of the webpages.
		progressBar = (ProgressBar) findViewById(R.id.web_progressBar);
		progressBar.setProgress(0);
		
		webView = (WebView) findViewById(R.id.web_webView);
		webView.loadUrl(uri.toString());
		
		// Disable overscroll on the api versions that support it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		
		// Extract webSettings object from the view.
		webSettings = webView.getSettings();
		
		// Enable JavaScript for webView
		webSettings.setJavaScriptEnabled(true);
		
		// Enable zoom.
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// setDisplayZoomControls solo existe desde HONEYCOMB.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setDisplayZoomControls(true);
		}
		
		// Smart zoom using WideViewport and Overview mode.
	    webSettings.setLoadWithOverviewMode(true);
	    webSettings.setUseWideViewPort(true);
	    
		// Download web content reporting percentage of loading progress.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				
				progressBar.setProgress(newProgress);
				
				// Al llegar a 100 la barra se oculta; cualquier nueva carga la vuelve a mostrar.
				if (newProgress == 100) {
					progressBar.setVisibility(View.INVISIBLE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
		
        // Set WebViewClient and force url loads in this WebView.
		// WebViewClient allows you to handle onPageFinished(WebView, String)
		// and other events.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Las URLs que empiezan por "http" (también https) se cargan en este WebView; el
				// resto sigue el comportamiento por defecto.
				if (url.startsWith("http")) {
					view.loadUrl(url);
				} else {
					// Do not override url loading.
					return super.shouldOverrideUrlLoading(view, url);
				}
				
				// returns true because the url load
				// has already been handled here.
				return true;
			}
		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Show an option that will start the browser in order to
		// load the current website.
		menu
		.add("Abrir en el navegador")
		.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem menuItem) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				// Abre la página que se ve en ese momento, no la Uri inicial.
				browserIntent.setData(Uri.parse(webView.getUrl()));
				startActivity(browserIntent);
				return true;
			}
		})
		.setIcon(R.drawable.ic_open_browser)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
    
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = false;
    	
    	switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent = new Intent(this, MainActivity.class);
				// CLEAR_TOP reutiliza la MainActivity existente en vez de apilar otra encima.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				toReturn = true;
				break;
			default:
				toReturn = super.onOptionsItemSelected(item);
		}
		return toReturn;
    }
}

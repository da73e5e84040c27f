package com.belleren.meneame;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.AutoCompleteTextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.belleren.meneame.pulltorefresh.PullToRefreshAttacher;

import java.util.ArrayList;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.Spinner;

/**
 * Activity principal; expone una referencia estática en INSTANCE y reparte un
 * PullToRefreshAttacher por lista mediante getRefreshAttacher().
 */
public class MainActivity extends Activity implements SearchView.OnQueryTextListener {
	/**
	 * Debe coincidir con el número de listas que piden un attacher; con más llamadas que
	 * NUM_LISTS, getRefreshAttacher() lanza IndexOutOfBoundsException.
	 */
	private final int NUM_LISTS = 2;
	public static MainActivity INSTANCE;
	public ArrayList <PullToRefreshAttacher> mPullToRefreshAttacher;
	public int mCurrentAttacher;
	
	AdvancedSearchFragment fragment;
	private SharedPreferences prefs;
	
	// Variables necesarias para conservar el estado
	// de la caja de busqueda y de sus opciones.
	private boolean mSearching = false;
	/**
	 * Nunca debe quedar null: onSaveInstanceState lo guarda y onCreateOptionsMenu lo pasa a
	 * setQuery.
	 */
	private String mSearchString = "";
	/**
	 * Posiciones de los cuatro Spinner; sirven de índice en las tablas de onQueryTextSubmit, así
	 * que deben estar en su rango.
	 */
	private int mSelectedField = 0;
	private int mSelectedPeriod = 0;
	private int mSelectedSort = 0;
	private int mSelectedStatus = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Referencia estatica a la Activity.
		INSTANCE = this;
		
		// Inicializa el mPullToRefreshAttacher, forzando su instanciacion.
		mPullToRefreshAttacher = new ArrayList <PullToRefreshAttacher> ();
		// Los attachers se crean antes de setContentView para que las listas que se inflan con el
		// layout ya encuentren uno disponible.
		for(int i=0;i<NUM_LISTS;i++){
			mPullToRefreshAttacher.add(new PullToRefreshAttacher(this));
		}
		// Se reinicia en cada onCreate; si no, tras recrear la Activity el índice seguiría
		// creciendo y se saldría de la lista.
		mCurrentAttacher = 0;

		setContentView(R.layout.activity_main);

		// Establece el icono que aparecera arriba del todo,
		// con el titulo de la aplicacion.
		getSupportActionBar().setTitle(R.string.app_name);
		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_meneame));
		
		// Coge el fragmento de busqueda avanzada y lo oculta.
		fragment = (AdvancedSearchFragment) getSupportFragmentManager().findFragmentById(R.id.fragment2);
		// El fragmento de búsqueda avanzada empieza oculto; solo se muestra al expandir el botón
		// de búsqueda.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.hide(fragment);
		ft.commit();
		
		// Importa las referencias a las
		// preferencias del usuario.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Si hay un estado guardado,
		// recuperamos el estado de la búsqueda.
		if (savedInstanceState != null) {
			// Valores numericos de los Spinners.
			mSearching = savedInstanceState.getBoolean(Constants.SEARCHING, false);
			mSearchString = savedInstanceState.getString(Constants.SEARCH_STRING);
			// Se conserva el texto guardado; solo un null se sustituye por "".
			if (mSearchString == null) mSearchString = "";
			mSelectedField = savedInstanceState.getInt(Constants.SPINNER_FIELD, 0);
			mSelectedPeriod = savedInstanceState.getInt(Constants.SPINNER_PERIOD, 0);
			mSelectedSort = savedInstanceState.getInt(Constants.SPINNER_SORT, 0);
			mSelectedStatus = savedInstanceState.getInt(Constants.SPINNER_STATUS, 0);
		}
		
		// Si es la primera ejecucion,
		// muestra tambien el tutorial.
		if (prefs.getBoolean(Constants.FIRST_EXECUTION, true)) {
			// La siguiente vez la primera ejecucion ya no sera true
			SharedPreferences.Editor editor = prefs.edit();
			// Se marca antes de mostrar el tutorial, de modo que solo aparece en la primera
			// ejecución aunque se cierre la app a medias.
			editor.putBoolean(Constants.FIRST_EXECUTION, false);
			editor.commit();

			TutorialDialogFragment tutorialDialog = TutorialDialogFragment.newInstance();
			tutorialDialog.show(getSupportFragmentManager(), "dialog");
		}
	}
	
	// Guarda en el bundle el estado de la búsqueda.
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Las claves deben ser las mismas que lee onCreate al restaurar.
		mSelectedField = ((Spinner) findViewById(R.id.Spinner_Field)).getSelectedItemPosition();
		mSelectedPeriod = ((Spinner) findViewById(R.id.Spinner_Period)).getSelectedItemPosition();
		mSelectedSort = ((Spinner) findViewById(R.id.Spinner_Sort)).getSelectedItemPosition();
		mSelectedStatus = ((Spinner) findViewById(R.id.Spinner_Status)).getSelectedItemPosition();
		savedInstanceState.putBoolean(Constants.SEARCHING, mSearching);
		savedInstanceState.putString(Constants.SEARCH_STRING, mSearchString);
		savedInstanceState.putInt(Constants.SPINNER_FIELD, mSelectedField);
		savedInstanceState.putInt(Constants.SPINNER_PERIOD, mSelectedPeriod);
		savedInstanceState.putInt(Constants.SPINNER_SORT, mSelectedSort);
		savedInstanceState.putInt(Constants.SPINNER_STATUS, mSelectedStatus);
	}
	
	// Forma muy poco ortodoxa de repartir los PullToRefreshAttacher:
	// cada llamada devuelve el siguiente de la lista.
	public PullToRefreshAttacher getRefreshAttacher(){
		// Cada llamada avanza un puesto: la primera devuelve el índice 0 y la segunda el 1; la
		// tercera falla con NUM_LISTS = 2.
		mCurrentAttacher++;
		return mPullToRefreshAttacher.get(mCurrentAttacher-1);
	}

	/**
	 * Construye el SearchView y el botón de preferencias; si había una búsqueda en curso la vuelve
	 * a expandir con su texto y los Spinner guardados.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
    	SearchView customNav = new SearchView(
    			getSupportActionBarContext());
    	customNav.setQueryHint("Buscar noticias");
    	customNav.setOnQueryTextListener(this);
    	
    	// Preparamos el gestor de búsqueda.
    	customNav.findViewById(R.id.abs__search_plate).setBackgroundResource(R.drawable.searchview_background);
    	AutoCompleteTextView searchText = (AutoCompleteTextView) customNav.findViewById(R.id.abs__search_src_text);
    	searchText.setHintTextColor(getResources().getColor(R.color.light_orange));
	    
	    MenuItem search_item = menu
				.add("Buscar")
				.setIcon(R.drawable.ic_search)
				.setActionView(customNav)
	    		.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
	                @Override
	                public boolean onMenuItemActionExpand(MenuItem item) {
	                    // Al expandir, los Spinner toman los valores por defecto de las
	                    // preferencias y se muestra el fragmento; las pestañas se quitan para
	                    // dejar sitio.
	                    mSearching = true;
		                // SPINNER FIELD con los datos guardados de las preferencias de búsqueda
		                Spinner spinnerField = (Spinner) findViewById(R.id.Spinner_Field);
		                // getPosition devuelve -1 si el valor guardado no está en el adaptador.
		                spinnerField.setSelection(((ArrayAdapter) spinnerField.getAdapter()).getPosition(
		                prefs.getString(R.string.FIELDS_LIST, getString(R.string.default_checked_fields))));
		                // SPINNER PERIOD con los datos guardados de las preferencias de búsqueda
		                Spinner spinnerPeriod = (Spinner) findViewById(R.id.Spinner_Period);
		                spinnerPeriod.setSelection(((ArrayAdapter) spinnerPeriod.getAdapter()).getPosition(
		                prefs.getString(R.string.PERIOD_LIST, getString(R.string.default_time_period))));
		                // SPINNER SORT BY con los datos guardados de las preferencias de búsqueda
		                Spinner spinnerSort = (Spinner) findViewById(R.id.Spinner_Sort);
		                spinnerSort.setSelection(((ArrayAdapter) spinnerSort.getAdapter()).getPosition(
		    			prefs.getString(R.string.SORT_LIST, getString(R.string.default_sort_by))));
		                // SPINNER STATUS con los datos guardados de las preferencias de búsqueda
		                Spinner spinnerStatus = (Spinner) findViewById(R.id.Spinner_Status);
		                spinnerStatus.setSelection(((ArrayAdapter) spinnerStatus.getAdapter()).getPosition(
		                prefs.getString(R.string.STATUS_LIST, getString(R.string.default_in_status))));
		            	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		                // Establece las animaciones usando el manager de soporte.
		                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
		                ft.show(fragment);
		                ft.commit();
		                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
						return true;
	                }

	                @Override
	                public boolean onMenuItemActionCollapse(MenuItem item) {
	                    // Al cerrar se oculta el fragmento y se vuelve a la navegación por
	                    // pestañas.
	                    mSearching = false;
	                	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	                    // Establece las animaciones usando el manager de soporte.
	                    ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
	                    ft.hide(fragment);
	                    ft.commit();
	                    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	                    return true;
	                }
	    		});
	    search_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	    // Tras expandir se reasignan las posiciones guardadas, porque onMenuItemActionExpand acaba
	    // de cargar las de las preferencias.
	    if (mSearching) {
	    	search_item.expandActionView();
	    	customNav.setQuery(mSearchString, false);
	    	
	    	// Recuperar el estado de los Spinners.
	        Spinner spinnerField = (Spinner) findViewById(R.id.Spinner_Field);
	    	spinnerField.setSelection(mSelectedField);
	        Spinner spinnerPeriod = (Spinner) findViewById(R.id.Spinner_Period);
	    	spinnerPeriod.setSelection(mSelectedPeriod);
	        Spinner spinnerSort = (Spinner) findViewById(R.id.Spinner_Sort);
	    	spinnerSort.setSelection(mSelectedSort);
	        Spinner spinnerStatus = (Spinner) findViewById(R.id.Spinner_Status);
	    	spinnerStatus.setSelection(mSelectedStatus);
	    }
	    
        // Añade un boton para entrar
        // en las preferencias de la aplicacion.
        menu
		.add("Preferencias")
		.setIntent(new Intent(this, PreferencesActivity.class))
		.setIcon(R.drawable.ic_preferences)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    return true;
	}
	
	// Se hace una llamada a clase de búsqueda según los campos
	// introducidos en el fragment de búsqueda avanzada.
	public boolean onQueryTextSubmit(String query) {
        // Recoger los datos de los Spinner
        Spinner spinnerField = (Spinner) findViewById(R.id.Spinner_Field);
        Spinner spinnerPeriod = (Spinner) findViewById(R.id.Spinner_Period);
        Spinner spinnerSort = (Spinner) findViewById(R.id.Spinner_Sort);
        Spinner spinnerStatus = (Spinner) findViewById(R.id.Spinner_Status);
        
        // Traducir los datos del Spinner a parámetros de la query
        String[] field = {"", "title", "tags", "url", "site"};
        // Valores en horas; por ejemplo 168 = 7 × 24 y 8760 = 365 × 24.
        String[] period = {"", "24", "48", "168", "720", "4320", "8760"};
        String[] sort = {"", "date"};
        String[] status = {"", "published", "queued", "discard", "autodiscard", "abuse"};
        
        // Solo se codifica el texto del usuario; el resto de parámetros salen de las tablas fijas
        // de arriba.
        String final_query = "http://www.meneame.net/rss2.php?q=" +
        Uri.encode(query) +
        "&w=links&p=" +
        field[spinnerField.getSelectedItemPosition()] + "&s=" +
        status[spinnerStatus.getSelectedItemPosition()] +"&h=" +
        period[spinnerPeriod.getSelectedItemPosition()] + "&o=" +
        sort[spinnerSort.getSelectedItemPosition()] + "&u=";
        
        Intent intent = new Intent(this, SearchActivity.class);
        // Se manda el texto legible para el subtítulo y la URL completa para la carga del feed.
        intent.putExtra(Constants.READABLE_QUERY_ARGUMENT, query);
        intent.putExtra(Constants.QUERY_ARGUMENT, final_query);
        startActivity(intent);
		return true;
    }
    
    public boolean onQueryTextChange(String newText) {
        // Devuelve false para que el SearchView siga con su comportamiento por defecto; solo se
        // busca al enviar.
        mSearchString = newText;
        return false;
    }
}

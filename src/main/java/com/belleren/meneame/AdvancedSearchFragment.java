/*
 * Shows the advanced search form, inflating its layout through a context wrapped in the dialog
 * theme so its widgets take dialog styling whatever the host activity's theme is.
 */
package com.belleren.meneame;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

public class AdvancedSearchFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        
		return LayoutInflater.inflate(
				new ContextThemeWrapper(getSupportActivity(), R.style.Holo_Theme_Dialog),
                R.layout.fragment_advanced_search, container, false);
	}
}

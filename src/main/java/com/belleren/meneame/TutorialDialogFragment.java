/*
 * Shows a tutorial dialog with no title that cannot be cancelled. Its pages sit in a ViewFlipper:
 * the first two buttons move to the next page and the third closes the dialog. The index of the
 * page on screen is saved to the bundle and restored when the view is rebuilt, so recreation keeps
 * the reader on the same page.
 */
package com.belleren.meneame;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ViewFlipper;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.Button;

public class TutorialDialogFragment extends DialogFragment {

	private Button button1, button2, button3;
	private ViewFlipper viewflipper;
	
	public static TutorialDialogFragment newInstance() {
		return new TutorialDialogFragment();
	}

	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// viewflipper is only assigned in onCreateView, so this relies on the view having been
		// created first.
		bundle.putInt(Constants.ARGUMENT, viewflipper.getDisplayedChild());
	}	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		View layout = inflater.inflate(R.layout.tutorial_dialog, null);

		// Kept final so that the third button's listener can dismiss this dialog.
		final Dialog dialog = getDialog();
		
		// Flipper con las paginas del tutorial.
		viewflipper = (ViewFlipper) layout.findViewById(R.id.tutorial_Flipper);
		if (savedInstanceState != null) {
			// If no index was saved, the first page (0) is used.
			viewflipper.setDisplayedChild(savedInstanceState.getInt(Constants.ARGUMENT, 0));
		}
		
		button1 = (Button) layout.findViewById(R.id.tutorial_button1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		viewflipper.showNext();
            }
        });
        button2 = (Button) layout.findViewById(R.id.tutorial_button2);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		viewflipper.showNext();
            }
        });
        button3 = (Button) layout.findViewById(R.id.tutorial_button3);
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });
		// Back and taps outside the dialog do not close it, so only the third button's dismiss
		// ends the tutorial.
		setCancelable(false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		return layout;
	}
}

/*
 * Builds a dialog showing a user's avatar, name, karma, ranking and registration. newInstance
 * stores the user id in the fragment arguments. onCreateDialog inflates the layout, finds the five
 * views and hands them, together with that id, to UserDataCatcher.setUserData. Nothing is written
 * on save.
 */
package com.belleren.meneame;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belleren.meneame.utils.UserDataCatcher;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.TextView;

public class UserInfoDialog extends DialogFragment  {
	// Clave del argumento con el id del usuario.
	private static String ARGUMENT_USER_ID = "ARGUMENT_USER_ID";
	
	// Crea el dialogo con el id del usuario como argumento.
	static UserInfoDialog newInstance(String pUserId) {
		UserInfoDialog dialog = new UserInfoDialog();

		// Supply the user id argument.
		Bundle args = new Bundle();
		// Fragment arguments survive when the fragment is recreated, so the id stays available to
		// onCreateDialog.
		args.putString(ARGUMENT_USER_ID, pUserId);
		dialog.setArguments(args);

		return dialog;
	}

	/**
	 * Super is not called, so this dialog adds nothing to outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// No guarda ningun estado.
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// There is no parent view, because the builder's setView attaches the layout to the
		// dialog.
		View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_user_details, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        
        ImageView avatarImageView = (ImageView) layout.findViewById(R.id.user_details_avatar);
  	    TextView nameTextView = (TextView) layout.findViewById(R.id.user_details_name);
  	    TextView karmaTextView = (TextView) layout.findViewById(R.id.user_details_karma);
  	    TextView rankingTextView = (TextView) layout.findViewById(R.id.user_details_ranking);
  	    TextView registrationTextView = (TextView) layout.findViewById(R.id.user_details_registration);

  	    // Requires creation through newInstance, since the user id is read back from the arguments
  	    // set there.
  	    UserDataCatcher.setUserData(getActivity(), getArguments().getString(ARGUMENT_USER_ID), avatarImageView, nameTextView, karmaTextView, rankingTextView, registrationTextView);
        // Create the AlertDialog object and return it
        return builder.create();
	}
}

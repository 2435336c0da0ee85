/*
 * Builds a two-button confirm dialog from strings stored in the fragment's arguments, which are
 * kept when the fragment is recreated. Either button calls the hosting activity with the stored
 * "from" tag.
 */
package utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A confirm dialog; its buttons call back the hosting activity with the "from" text it was made
 * with, so the activity knows what was confirmed.
 */
public class AlertDialogFragment extends DialogFragment {

	public interface AlertDialogFragmentListener {
		void doPositiveClick(String from);

		void doNegativeClick(String from);
	}

	public static AlertDialogFragment newInstance(String title, String message, String positiveText, String from) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positiveText", positiveText);
		args.putString("from", from);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String from = getArguments().getString("from");
		// The hosting activity must implement AlertDialogFragmentListener; if it does not, this
		// cast throws when the dialog is created.
		final AlertDialogFragmentListener listener = (AlertDialogFragmentListener) getActivity();
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(getArguments().getString("positiveText"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.doPositiveClick(from);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.doNegativeClick(from);
					}
				}).create();
	}
}

/*
 * newInstance stores the current accent name. onCreateDialog builds a single-choice list from
 * VoiceOverSettingsActivity.accentNames with that name checked, and tapping a row passes the row's
 * name to the listener and closes the dialog. The listener is the host activity, cast in onAttach
 * and cleared in onDetach, so the activity must implement SelectionListener.
 */
package settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanrizo.theorytest.startscreen.settings.VoiceOverSettingsActivity;

import java.util.Arrays;

/**
 * Lists the voice over accents with the current one checked, and hands the chosen name to the
 * host's SelectionListener.
 */
public class AccentDialogFragment extends DialogFragment {
    private SelectionListener listener;

    public static AccentDialogFragment newInstance(String accentName) {
        Bundle args = new Bundle();
        args.putString("accent_name", accentName);

        AccentDialogFragment fragment = new AccentDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast. The cast throws ClassCastException if the activity
        // does not implement SelectionListener.
        if (context instanceof Activity)
            this.listener = (SelectionListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The array is final so the click listener below can read it.
        final String[] accentNames = VoiceOverSettingsActivity.accentNames;
        // -1 checks no row, for a name that is not in the list.
        int checkedItem = Arrays.asList(accentNames).indexOf(getArguments().getString("accent_name"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setTitle("English accent")
                .setSingleChoiceItems(accentNames, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index, so tapping row 2 sends accentNames[2].
                        listener.onSelected(accentNames[which]);
                        dialog.dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener keeps the fragment from holding on to an activity it has left.
        this.listener = null;
    }
}

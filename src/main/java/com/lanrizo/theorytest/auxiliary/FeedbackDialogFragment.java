/*
 * Builds an alert dialog around a three-line text field. Send passes the field's text to
 * AppHelper.sendProblemReportEmail, and Cancel only closes the dialog. The dialog is rebuilt each
 * time the fragment creates it.
 */
package com.lanrizo.theorytest.auxiliary;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanrizo.theorytest.moto.R;

/**
 * Asks for the user's feedback and hands it to an email app addressed to support.
 */
public class FeedbackDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The field must be effectively final because the Send lambda reads its text when the
        // button is tapped, not when the dialog is built.
        final EditText feedbackEditText = new EditText(requireContext());
        feedbackEditText.setHint(R.string.feedback_dialog_hint);
        feedbackEditText.setMinLines(3);
        // requireContext throws IllegalStateException when the fragment is not attached. The Send
        // callback calls it again at tap time.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.feedback_dialog_title)
                .setView(feedbackEditText)
                .setPositiveButton(R.string.feedback_dialog_send, (dialog, which) ->
                        AppHelper.sendProblemReportEmail(requireContext(), feedbackEditText.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}

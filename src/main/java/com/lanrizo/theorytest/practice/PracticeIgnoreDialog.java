/*
 * Shows a radio-group dialog for choosing a setting for ignoring correctly answered questions.
 * newInstance stores the current setting in the arguments, and onCreateDialog checks the matching
 * button. On a change, the dialog reports the chosen value to the host activity and dismisses
 * itself. The host is taken as the listener in onAttach and released in onDetach, so the activity
 * must implement OnIgnoreOptionListener.
 */
package com.lanrizo.theorytest.practice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanrizo.theorytest.moto.R;

public class PracticeIgnoreDialog extends DialogFragment {
    private OnIgnoreOptionListener listener;

    /**
     * Keeps the setting in the arguments bundle, which Android restores when it recreates the
     * fragment.
     */
    public static PracticeIgnoreDialog newInstance(int setting) {
        Bundle args = new Bundle();
        args.putInt("ignore_questions_answered_correctly", setting);

        PracticeIgnoreDialog fragment = new PracticeIgnoreDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // OnIgnoreOptionListener; a context that is not an activity leaves listener null.
        if (context instanceof Activity)
            this.listener = (OnIgnoreOptionListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {

        // Retrieve layout and text views from xml
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_what_questions_to_include, null);
        RadioGroup radioGroup = content.findViewById(R.id.what_questions_to_ignore_radiogroup);

        // Get setting from arguments
        int setting = getArguments().getInt("ignore_questions_answered_correctly", 2);

        // Show setting to user
        switch (setting) {
            case -1:
                ((RadioButton)radioGroup.findViewById(R.id.dont_ignore_any_radiobutton)).setChecked(true);
                break;
            case 1:
                ((RadioButton)radioGroup.findViewById(R.id.one_time_or_more_radiobutton)).setChecked(true);
                break;
            case 2:
                ((RadioButton)radioGroup.findViewById(R.id.two_times_or_more_radiobutton)).setChecked(true);
                break;
            case 3:
                ((RadioButton)radioGroup.findViewById(R.id.three_times_or_more_radiobutton)).setChecked(true);
                break;
            case 4:
                ((RadioButton)radioGroup.findViewById(R.id.four_times_or_more_radiobutton)).setChecked(true);
                break;
        }

        // Select option and dismiss dialog
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Ignores changes when no dialog is attached.
                if (getDialog() == null) {
                    return;
                } else if (checkedId == R.id.dont_ignore_any_radiobutton) {
                    listener.onIgnoreOptionSelected(-1);
                } else if (checkedId == R.id.one_time_or_more_radiobutton) {
                    listener.onIgnoreOptionSelected(1);
                } else if (checkedId == R.id.two_times_or_more_radiobutton) {
                    listener.onIgnoreOptionSelected(2);
                } else if (checkedId == R.id.three_times_or_more_radiobutton) {
                    listener.onIgnoreOptionSelected(3);
                } else if (checkedId == R.id.four_times_or_more_radiobutton) {
                    listener.onIgnoreOptionSelected(4);
                }
                // Dismisses after any change, including an id outside the five options, which
                // reports nothing.
                getDialog().dismiss();
            }
        });

        // Create and return alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setView(content).setTitle("Ignore questions answered correctly").create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer holds the activity after detaching.
        this.listener = null;
    }

    public interface OnIgnoreOptionListener {
        void onIgnoreOptionSelected(int setting);
    }
}

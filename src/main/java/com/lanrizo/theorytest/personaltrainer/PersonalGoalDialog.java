/*
 * Shows a dialog of radio buttons for a goal from 1 to 10 and reports the chosen value to the host
 * activity. newInstance puts the current goal into the arguments. onAttach takes the host as the
 * listener, and onCreateDialog reads the goal back to pre-check the matching button. A tap on a
 * different button maps its view id to a number, hands that number to the listener and closes the
 * dialog. onDetach drops the listener, so the callback only reaches the host while the fragment is
 * attached.
 */
package com.lanrizo.theorytest.personaltrainer;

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

@SuppressWarnings("ConstantConditions")
public class PersonalGoalDialog extends DialogFragment {
    /**
     * The host activity must implement this interface; onGoalSelected gets a value from 1 to 10
     * taken from the tapped button.
     */
    public interface OnGoalSelectedListener {
        void onGoalSelected(int goal);
    }
    /**
     * Valid only between onAttach and onDetach, because onAttach sets it and onDetach clears it.
     */
    private OnGoalSelectedListener listener;

    /**
     * The goal is passed through the arguments bundle under "personal_target" rather than a field,
     * so onCreateDialog can read it again after the framework re-creates the fragment.
     */
    public static PersonalGoalDialog newInstance(int currentGoal) {
        Bundle bundle = new Bundle();
        bundle.putInt("personal_target", currentGoal);

        PersonalGoalDialog dialogFragment = new PersonalGoalDialog();
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the activity does not implement
        // OnGoalSelectedListener, so every host activity has to implement it.
        if (context instanceof Activity) {
            listener = (OnGoalSelectedListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflaterService = LayoutInflater.from(getActivity());
        // The parent is null because AlertDialog supplies the container once the view is passed to
        // setView.
        View view = inflaterService.inflate(R.layout.fragment_dialog_choose_personal_goal, null);
        RadioGroup radioGroup = view.findViewById(R.id.choose_personal_goal_radiogroup);

        // A missing key gives 2; a value outside 1 to 10 matches no case and leaves no button
        // checked. Example: 7 checks seven_times_radiobutton.
        int goalValue = getArguments().getInt("personal_target", 2);
        switch (goalValue) {
            case 1:
                ((RadioButton) radioGroup.findViewById(R.id.one_time_radiobutton)).setChecked(true);
                break;
            case 2:
                ((RadioButton) radioGroup.findViewById(R.id.two_times_radiobutton)).setChecked(true);
                break;
            case 3:
                ((RadioButton) radioGroup.findViewById(R.id.three_times_radiobutton)).setChecked(true);
                break;
            case 4:
                ((RadioButton) radioGroup.findViewById(R.id.four_times_radiobutton)).setChecked(true);
                break;
            case 5:
                ((RadioButton) radioGroup.findViewById(R.id.five_times_radiobutton)).setChecked(true);
                break;
            case 6:
                ((RadioButton) radioGroup.findViewById(R.id.six_times_radiobutton)).setChecked(true);
                break;
            case 7:
                ((RadioButton) radioGroup.findViewById(R.id.seven_times_radiobutton)).setChecked(true);
                break;
            case 8:
                ((RadioButton) radioGroup.findViewById(R.id.eight_times_radiobutton)).setChecked(true);
                break;
            case 9:
                ((RadioButton) radioGroup.findViewById(R.id.nine_times_radiobutton)).setChecked(true);
                break;
            case 10:
                ((RadioButton) radioGroup.findViewById(R.id.ten_times_radiobutton)).setChecked(true);
                break;
        }

        // The listener is attached after the pre-check above, so pre-checking does not fire it.
        // Tapping the button that is already checked changes nothing and does not fire it either.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // dismiss below needs a dialog, so nothing is reported when the fragment has none.
                if (getDialog() == null) {
                    return;
                }
                if (checkedId == R.id.one_time_radiobutton) {
                    listener.onGoalSelected(1);
                } else if (checkedId == R.id.two_times_radiobutton) {
                    listener.onGoalSelected(2);
                } else if (checkedId == R.id.three_times_radiobutton) {
                    listener.onGoalSelected(3);
                } else if (checkedId == R.id.four_times_radiobutton) {
                    listener.onGoalSelected(4);
                } else if (checkedId == R.id.five_times_radiobutton) {
                    listener.onGoalSelected(5);
                } else if (checkedId == R.id.six_times_radiobutton) {
                    listener.onGoalSelected(6);
                } else if (checkedId == R.id.seven_times_radiobutton) {
                    listener.onGoalSelected(7);
                } else if (checkedId == R.id.eight_times_radiobutton) {
                    listener.onGoalSelected(8);
                } else if (checkedId == R.id.nine_times_radiobutton) {
                    listener.onGoalSelected(9);
                } else if (checkedId == R.id.ten_times_radiobutton) {
                    listener.onGoalSelected(10);
                }

                // Any change of selection closes the dialog, even when the checked id matched none
                // of the branches above.
                getDialog().dismiss();
            }
        });

        // There are no buttons, so the only ways to close the dialog are choosing a goal or
        // cancelling it.
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle("Choose personal goal")
                .create();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }
}

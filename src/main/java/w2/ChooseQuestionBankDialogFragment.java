package w2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.lanrizo.theorytest.moto.R;

import app.database.TestDatabase;

/**
 * Lets the user pick the question bank every screen opens (are_primary_categories_chosen). A
 * new choice restarts the activity so the screens reload from the chosen bank.
 */
public class ChooseQuestionBankDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_choose_question_bank, container, false);
        view.findViewById(R.id.primary_question_bank_textview).setOnClickListener(v -> chooseQuestionBank(true));
        View secondaryView = view.findViewById(R.id.secondary_question_bank_textview);
        secondaryView.setOnClickListener(v -> chooseQuestionBank(false));
        // The bank may hold only the primary set.
        if (!new TestDatabase(getActivity(), true).hasSecondaryTopics()) {
            secondaryView.setVisibility(View.GONE);
        }
        return view;
    }

    private void chooseQuestionBank(boolean isPrimary) {
        SharedPreferences prefs = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        boolean changed = prefs.getBoolean("are_primary_categories_chosen", true) != isPrimary;
        prefs.edit().putBoolean("are_primary_categories_chosen", isPrimary).commit();
        dismiss();
        if (changed) {
            getActivity().recreate();
        }
    }
}

package y2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.lanrizo.theorytest.moto.R;

/**
 * Shown when the app is opened from the no-use reminder. Once the user has passed the test, the
 * reminder is not scheduled again (dont_show_one_week_no_use_notification).
 */
public class DidYouPassYourTestDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_did_you_pass_your_test, container, false);
        view.findViewById(R.id.test_passed_textview).setOnClickListener(v -> onTestPassed());
        view.findViewById(R.id.test_not_passed_textview).setOnClickListener(v -> dismiss());
        return view;
    }

    private void onTestPassed() {
        getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("dont_show_one_week_no_use_notification", true).commit();
        dismiss();
    }
}

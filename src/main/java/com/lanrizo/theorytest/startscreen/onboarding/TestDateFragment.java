/*
 * Second onboarding page: the user either opens the test-date picker from OverallSettingsFragment
 * or moves on through the host's onNextPage. Choosing a date does not change the page by itself.
 * The host is held as a WelcomeFragment.OnboardingNavigator between onAttach and onDetach.
 */
package com.lanrizo.theorytest.startscreen.onboarding;

import settings.OverallSettingsFragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.moto.R;

public class TestDateFragment extends Fragment {

    private WelcomeFragment.OnboardingNavigator listener;

    private void onChooseDateClicked(View view) {
        Activity activity = getActivity();
        // The picker is given the same "app_settings" preferences file that the rest of the app
        // reads, together with the host activity and null as its third argument.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("app_settings",
                Context.MODE_PRIVATE);
        OverallSettingsFragment.showTestDatePicker(activity, sharedPreferences,
                null);
    }

    private void onSetDateLaterClicked(View view) {
        // Leaves the test date unset and advances to the sync page.
        listener.onNextPage();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // The host activity must implement OnboardingNavigator, or the cast throws
            // ClassCastException.
            listener = (WelcomeFragment.OnboardingNavigator) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no activity reference outlives the attachment.
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_test_date,
                container, false);
        // configure the 'set test date' text view
        TextView chooseDateTextView = view.findViewById(R.id.choose_date_textview);
        chooseDateTextView.setOnClickListener(this::onChooseDateClicked);
        // configure the 'set test date later' text view
        TextView setDateLaterTextView =
                view.findViewById(R.id.set_date_later_textview);
        setDateLaterTextView.setOnClickListener(this::onSetDateLaterClicked);
        return view;
    }
}

/*
 * First onboarding page, whose only control advances the pager. It also declares the
 * OnboardingNavigator interface, which all four onboarding pages use to reach their host activity.
 */
package com.lanrizo.theorytest.startscreen.onboarding;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.moto.R;

public class WelcomeFragment extends Fragment {

    private OnboardingNavigator listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Requires the host to implement OnboardingNavigator; the cast throws
            // ClassCastException otherwise.
            listener = (OnboardingNavigator) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment stops referencing the old activity.
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_welcome,
                container, false);
        // configure the 'next' text view
        TextView nextTextView = view.findViewById(R.id.next_textview);
        nextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNextPage();
            }
        });
        return view;
    }

    /**
     * Implemented by OnboardingActivity: onSyncRequested starts login, onOnboardingFinished hands
     * over to MainActivity with or without the tutorial, and onNextPage moves the pager forward
     * one page.
     */
    public interface OnboardingNavigator {

        void onSyncRequested();
        void onOnboardingFinished(boolean goToTutorial);
        void onNextPage();
    }
}

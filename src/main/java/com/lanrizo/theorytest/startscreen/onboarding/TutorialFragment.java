/*
 * Last onboarding page: both choices end the flow through the host's onOnboardingFinished, passing
 * true to watch the tutorial and false to skip it. The host then starts MainActivity and closes
 * onboarding.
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

public class TutorialFragment extends Fragment {

    private WelcomeFragment.OnboardingNavigator listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // The host activity must implement OnboardingNavigator, or the cast throws
            // ClassCastException; a context that is not an Activity leaves listener unset.
            listener = (WelcomeFragment.OnboardingNavigator) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released on detach so the fragment does not keep its former activity.
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_tutorial,
                container, false);
        // configure the 'watch tutorial' text view
        TextView watchTutorialTextView = view.findViewById(R.id.watch_tutorial_textview);
        watchTutorialTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true is passed on to MainActivity.createTutorialIntent by the host.
                listener.onOnboardingFinished(true);
            }
        });
        // configure the 'skip tutorial' text view
        TextView skipTutorialTextView = view.findViewById(R.id.skip_tutorial_textview);
        skipTutorialTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false finishes onboarding the same way but without the tutorial.
                listener.onOnboardingFinished(false);
            }
        });
        return view;
    }
}

/*
 * Third onboarding page: one control asks the host activity to start sign-in for syncing, and the
 * other skips ahead to the next page. The fragment acts only through the
 * WelcomeFragment.OnboardingNavigator host, which it holds from onAttach to onDetach.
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

public class SyncDataFragment extends Fragment {

    private WelcomeFragment.OnboardingNavigator listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // The cast requires the host activity to implement OnboardingNavigator and throws
            // ClassCastException otherwise; a context that is not an Activity leaves listener
            // unset.
            listener = (WelcomeFragment.OnboardingNavigator) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a detached fragment from holding on to its former activity.
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_sync_your_data,
                container, false);
        // configure the 'Turn on Sync' text view
        TextView turnSyncOnTextView = view.findViewById(R.id.turn_sync_on_textview);
        turnSyncOnTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host starts the login, and the page does not change while it runs.
                listener.onSyncRequested();
            }
        });
        // configure the 'Set Up Later' text view
        TextView setUpSyncLaterTextView =
                view.findViewById(R.id.set_up_sync_later_textview);
        setUpSyncLaterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves on to the tutorial page without starting sync.
                listener.onNextPage();
            }
        });
        return view;
    }
}

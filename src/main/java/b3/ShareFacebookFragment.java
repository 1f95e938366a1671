/*
 * Shows the Facebook share page. A button tap asks the host activity, through
 * SocialRewards.ShareRequester, to run the share, and the reward is granted only when the activity
 * calls back. The listener is captured in onAttach and dropped in onDetach, so clicks are expected
 * only between the two.
 */
package b3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.moto.R;

public class ShareFacebookFragment extends Fragment {

    private SocialRewards.ShareRequester listener;

    private void onShareRewarded(Bundle shareIntentKeys) {
        // The Bundle from the host is not read, so any callback grants the Facebook share reward.
        // SocialRewards turns every call after the first into a no-op.
        SharedPreferences appPreferences =
                getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        SocialRewards.grantShareFacebook(getActivity(), appPreferences, true);
    }

    private void onShareClick(View v) {
        listener.requestShare(this::onShareRewarded);
    }

    @Override
    public void onAttach(@NonNull Context ctx) {
        super.onAttach(ctx);
        // The host activity must implement ShareRequester, or this cast throws ClassCastException.
        if (ctx instanceof Activity) {
            listener = (SocialRewards.ShareRequester) ctx;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.fragment_bottom_share_on_facebook, container, false);

        TextView shareBtn = v.findViewById(R.id.unlock_one_topic_textview);

        shareBtn.setOnClickListener(this::onShareClick);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}

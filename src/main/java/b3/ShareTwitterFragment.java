/*
 * Shows the Twitter share page. Tapping its button calls SocialRewards.shareOnTwitter, which opens
 * the share and grants the one-time unlock straight away rather than waiting for a result.
 */
package b3;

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

public class ShareTwitterFragment extends Fragment {

    private void onShareClick(View v) {
        // Uses the "app_settings" preferences so that the sharing_on_twitter_done flag it sets is
        // seen by later taps, and the reward is granted once.
        SharedPreferences appPreferences =
                getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        SocialRewards.shareOnTwitter(getActivity(), appPreferences);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.fragment_bottom_share_on_twitter, container, false);

        TextView shareBtn = v.findViewById(R.id.unlock_one_topic_textview);

        shareBtn.setOnClickListener(this::onShareClick);

        return v;
    }
}

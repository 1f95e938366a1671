/*
 * Runs a short in-list prompt as a small state machine: the first stage asks for an opinion, a yes
 * leads to a request to rate in an app store and a no leads to a request for feedback. The two
 * buttons' click handlers switch on the shared stage field to either advance the stage and redraw
 * the texts through updateTexts, or act and then ask the host to remove the view. Rating opens the
 * Amazon or Google Play store, depending on MainActivity.isAmazonInstall, and logs an analytics
 * event when the stored analytics flag allows it. The host supplies optional close and feedback
 * callbacks through the two setters.
 */
package com.lanrizo.theorytest.practice;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * A header view that asks the user for an opinion, then for a rating or for feedback.
 */
public class RequestForFeedbackView extends LinearLayout {
    /**
     * 1 asks for an opinion, 2 asks for a rating and 3 asks for feedback. The stage only moves
     * from 1 to 2 or 3 and never returns.
     */
    private int stage = 1;

    private CloseListener closeListener;
    private FeedbackListener feedbackListener;

    private TextView questionTextView, confirmTextView, negateTextView;

    /**
     * The (Context, AttributeSet) form is what layout inflation calls; the children are built
     * right away, so the texts are set before the view is first drawn.
     */
    public RequestForFeedbackView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(final Context context) {
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(AppHelper.getThemeAttrColor(context, R.attr.mainBackground));
        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(LinearLayout.VERTICAL);

// Inflate the header layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing true attaches the inflated children to this layout, which is why the
        // findViewById calls below find them on this view.
        inflater.inflate(R.layout.header_request_for_feedback, this, true);

        questionTextView = findViewById(R.id.question_textview);
        negateTextView = findViewById(R.id.negate_textview);
        confirmTextView = findViewById(R.id.confirm_textview);

        confirmTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // In stage 1 this advances to the rating prompt; in stages 2 and 3 it performs the
                // action and then asks to close.
                switch (stage) {
                    case 1:
                        stage = 2;
                        updateTexts(context);
                        break;
                    case 2:
                        // Uses the same store check as updateTexts, so the store that opens
                        // matches the one the question named.
                        if(MainActivity.isAmazonInstall(context)) {
                            AppHelper.openAmazonAppStore(context);
                        } else {
                            AppHelper.openGooglePlay(context);
                        }

                        // The event is logged only when the stored flag is true, and the flag
                        // counts as true when it has never been saved.
                        if(context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                                .getBoolean("analytics_enabled_current_value", true)) {
                            Bundle params = new Bundle();
                            params.putString("Platform", "Google Play");
                            params.putString("Incentivized", "NO");
                            params.putString("integrated_prompt", "NO");
                            FirebaseAnalytics.getInstance(context).logEvent("Rating", params);
                        }
                        // Without a close listener the view stays in place after the store opens,
                        // still in stage 2.
                        if (closeListener != null) {
                            closeListener.onClose();
                        }
                        break;
                    case 3:
                        if (feedbackListener != null) {
                            feedbackListener.onFeedbackRequested();
                        }
                        if (closeListener != null) {
                            closeListener.onClose();
                        }
                        break;
                }
            }
        });

        negateTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (stage) {
                    case 1:
                        // A no on the opinion question switches to the feedback prompt rather than
                        // closing.
                        stage = 3;
                        updateTexts(context);
                        break;
                    case 2:
                        if (closeListener != null) {
                            closeListener.onClose();
                        }
                        break;
                    case 3:
                        if (closeListener != null) {
                            closeListener.onClose();
                        }
                        break;
                }
            }
        });

        // Shows the stage 1 texts on creation.
        updateTexts(context);
    }

    /**
     * Sets all three texts for the current stage; the context is used only in stage 2 to pick the
     * store name.
     */
    private void updateTexts(Context context) {
        switch (stage) {
            case 1:
                questionTextView.setText(R.string.asking_for_opinion_question);
                negateTextView.setText(R.string.asking_for_opinion_negation);
                confirmTextView.setText(R.string.asking_for_opinion_confirmation);
                break;
            case 2:
                if(MainActivity.isAmazonInstall(context)) {
                    questionTextView.setText(R.string.asking_to_rate_on_amazon_question);
                } else {
                    questionTextView.setText(R.string.asking_to_rate_on_google_play_question);
                }
                negateTextView.setText(R.string.asking_to_rate_negation);
                confirmTextView.setText(R.string.asking_to_rate_confirmation);
                break;
            case 3:
                questionTextView.setText(R.string.asking_to_give_feedback_question);
                negateTextView.setText(R.string.asking_to_give_feedback_negation);
                confirmTextView.setText(R.string.asking_to_give_feedback_confirmation);
                break;
        }
    }

    /**
     * Replaces any earlier listener; null turns the feedback callback off, and stage 3 confirm
     * then only closes.
     */
    public void setFeedbackProvider(FeedbackListener feedbackListener) {
        this.feedbackListener = feedbackListener;
    }

    /**
     * Replaces any earlier listener; while none is set, closing actions do nothing visible.
     */
    public void setOnRequestCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public interface CloseListener {
        void onClose();
    }

    public interface FeedbackListener {
        void onFeedbackRequested();
    }
}

/*
 * A RecyclerView holder that finds the feedback request view once, when the holder is made, so
 * binding code reads feedbackView without searching the layout again.
 */
package elmefen;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.practice.RequestForFeedbackView;

public class FeedbackRequestHolder extends RecyclerView.ViewHolder {
    public final RequestForFeedbackView feedbackView;

    public FeedbackRequestHolder(View itemView) {
        super(itemView);
        feedbackView = itemView.findViewById(R.id.request_for_feedback_view);
    }
}

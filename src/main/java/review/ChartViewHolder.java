/*
 * Caches the views of one results-chart row so ReviewAdapter.bindResultsChart can fill the score
 * text, progress ring, pass or fail text and answered count without repeated lookups.
 */
package review;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.questions.PassMarkView;

public class ChartViewHolder extends RecyclerView.ViewHolder {
    public TextView percentText;
    public ProgressBar ringProgress;
    public TextView passedFailedText;
    public TextView answeredText;
    public PassMarkView passMarkView;

    /**
     * These lookups run once, when the adapter creates the holder for view type 0, and a recycled
     * holder keeps them.
     */
    public ChartViewHolder(View itemView) {
        super(itemView);
        percentText = itemView.findViewById(R.id.percent_of_correct_answers_textview);
        ringProgress = itemView.findViewById(R.id.ring_progressbar);
        passedFailedText = itemView.findViewById(R.id.passed_failed_textview);
        answeredText = itemView.findViewById(R.id.you_have_answered_textview);
        passMarkView = itemView.findViewById(R.id.pass_mark_view);
    }
}

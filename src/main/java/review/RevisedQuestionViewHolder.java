/*
 * Caches the views of one question row in the review list so ReviewAdapter can set its label,
 * optional image, text and result icon on each bind.
 */
package review;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.auxiliary.label.LabeledRelativeLayout;
import com.lanrizo.theorytest.moto.R;

public class RevisedQuestionViewHolder extends RecyclerView.ViewHolder {
    public LabeledRelativeLayout labelLayout;
    public ImageView imageView;
    public TextView contentText;
    public ImageView resultSquare;

    public RevisedQuestionViewHolder(View itemView) {
        // The lookups run once, when the adapter creates a holder for view type 1.
        super(itemView);
        labelLayout = itemView.findViewById(R.id.labeledrelativelayout);
        imageView = itemView.findViewById(R.id.question_imageview);
        contentText = itemView.findViewById(R.id.question_content_textview);
        resultSquare = itemView.findViewById(R.id.result_square);
    }
}

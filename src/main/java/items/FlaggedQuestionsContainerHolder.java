/*
 * Holds the background, count text and count container of a flagged-questions row. They are found
 * by id once, when the holder is created, so binding can set them without searching the view tree
 * again.
 */
package items;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.moto.R;

public class FlaggedQuestionsContainerHolder extends RecyclerView.ViewHolder {
    public final View background;
    public final TextView countText;
    public final View container;

    public FlaggedQuestionsContainerHolder(View itemView) {
        super(itemView);
        background = itemView.findViewById(R.id.background_layout);
        countText = itemView.findViewById(R.id.count_textview);
        container = itemView.findViewById(R.id.count_container);
    }
}

/*
 * Holds the row ReviewAdapter shows when a filter matches no questions, and exposes its message
 * text view.
 */
package review;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.moto.R;

public class NoResultsViewHolder extends RecyclerView.ViewHolder {

    public TextView noResultsText;

    public NoResultsViewHolder(View itemView) {
        super(itemView);

        noResultsText = itemView.findViewById(R.id.no_results_for_current_filter_textview);
    }
}

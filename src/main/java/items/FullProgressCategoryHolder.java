/*
 * Holds the views of a category row that shows progress as an ExpandingCircleView and a percent
 * text, besides its icon, background and title. Each view is found by id once, in the constructor,
 * so binding can set it directly.
 */
package items;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.auxiliary.ExpandingCircleView;
import com.lanrizo.theorytest.moto.R;

public class FullProgressCategoryHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final View background;
    public final TextView title;
    public final ExpandingCircleView circle;
    public final TextView percent;

    public FullProgressCategoryHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.icon_imageview);
        background = itemView.findViewById(R.id.background_layout);
        title = itemView.findViewById(R.id.title_textview);
        circle = itemView.findViewById(R.id.expanding_circle_view);
        percent = itemView.findViewById(R.id.percent_textview);
    }
}

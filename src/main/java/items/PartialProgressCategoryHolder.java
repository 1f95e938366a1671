/*
 * Holds the views of a category row that shows progress with a ProgressBar and a percent text,
 * beside its icon, background and title. Each view is looked up once in the constructor, and a
 * field is null if the layout lacks that id.
 */
package items;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.moto.R;

public class PartialProgressCategoryHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final View background;
    public final TextView title;
    public final ProgressBar progressBar;
    public final TextView percent;

    public PartialProgressCategoryHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.icon_imageview);
        background = itemView.findViewById(R.id.background_layout);
        title = itemView.findViewById(R.id.title_textview);
        progressBar = itemView.findViewById(R.id.progressbar);
        percent = itemView.findViewById(R.id.percent_textview);
    }
}

/*
 * Holds only the icon and title of a locked category row. It has no background, progress or
 * percent view to bind.
 */
package items;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.moto.R;

public class LockedCategoryHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView title;

    public LockedCategoryHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.icon_imageview);
        title = itemView.findViewById(R.id.title_textview);
    }
}

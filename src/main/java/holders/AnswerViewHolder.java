package holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrizo.theorytest.moto.R;

/**
 * The views of one answer row (pdf_item_answer): the tick or cross marker, the answer image and
 * the answer text.
 */
public class AnswerViewHolder {
    public ImageView markerView;
    public ImageView imageView;
    public TextView textView;

    public AnswerViewHolder(View itemView) {
        markerView = itemView.findViewById(R.id.answer_square);
        imageView = itemView.findViewById(R.id.answer_imageview);
        textView = itemView.findViewById(R.id.answer_textview);
    }
}

/*
 * Shows one reviewed question: its image, text, a WRONG, CORRECT or UNANSWERED mark, every answer
 * with tick or cross icons and colours for the ones picked, and an explanation card. newInstance
 * packs the question, mark and picked answer ids into arguments, onCreate unpacks them and
 * resolves colours, and onCreateView builds the views. highlightExplanation uses views kept from
 * onCreateView, so it needs that to have run, and its scroll target depends on a content top
 * recorded by a one-shot layout listener.
 */
package review;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.label.LabeledLinearLayout;
import com.lanrizo.theorytest.moto.R;

import java.util.List;
import java.util.Locale;

public class QuestionReviewFragment extends Fragment {
    private static final int highlightColor = Color.parseColor("#01579b");
    /**
     * onCreate sets wrongColor and correctColor to theme colours with alpha 204 of 255, about 80
     * percent opaque, and they fill the background of answers the user picked.
     */
    private int wrongColor;
    private int correctColor;
    private int backgroundColor;
    private Question question;
    /**
     * -1 means wrong, 1 means correct, and any other value means unanswered; onCreate replaces
     * this default with the argument.
     */
    private int questionMark = -1;
    /**
     * This is null when newInstance got no list, which leaves every answer unhighlighted.
     */
    private long[] clickedAnswerIds;

    private LabeledLinearLayout labelLayout;
    private TextView explanationText;
    private CardView explanationCard;
    private ScrollView scrollView;
    private View contentView;
    /**
     * Window y of the activity content view, recorded once by the layout listener in onCreateView;
     * it stays 0 until that listener runs.
     */
    private int contentTop;

    /**
     * Linear search over the picked ids; a null array counts as no picks.
     */
    private boolean containsClickedAnswer(long ansId) {
        if (clickedAnswerIds == null) {
            return false;
        }
        for (int i = 0; i < clickedAnswerIds.length; i++) {
            if (clickedAnswerIds[i] == ansId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts the Long list to a primitive array because Bundle stores long arrays; a null list
     * leaves the key out, so onCreate reads null.
     */
    public static QuestionReviewFragment newInstance(Question question, int questionMark, List<Long> clickedAnswerIds) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("question_arg", question);
        bundle.putInt("question_mark", questionMark);
        if (clickedAnswerIds != null) {
            long[] answerIds = new long[clickedAnswerIds.size()];
            for (int i = 0; i < clickedAnswerIds.size(); i++) {
                answerIds[i] = clickedAnswerIds.get(i);
            }
            bundle.putLongArray("clicked_answers_ids", answerIds);
        }
        QuestionReviewFragment fragment = new QuestionReviewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Scrolls toward the card and flashes its background. The target is the card's window y minus
     * the content top plus the current scroll: a card at 900, a content top of 80 and a scroll of
     * 200 give 1020.
     */
    public void highlightExplanation() {
        int[] cardLoc = new int[2];
        explanationCard.getLocationInWindow(cardLoc);
        final int y = cardLoc[1] - contentTop + scrollView.getScrollY();
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(scrollView.getScrollX(), y);
            }
        });
        // There are five keyframes over one second. The repeated start value holds the card's own
        // background first, the repeated highlight value holds the flash, and the last value fades
        // it back. ArgbEvaluator blends the colours channel by channel, and the property name
        // resolves to the card's setBackgroundColor.
        ObjectAnimator anim = ObjectAnimator.ofObject(explanationCard, "backgroundColor", new ArgbEvaluator(),
                backgroundColor, backgroundColor, Color.parseColor("#ffee58"), Color.parseColor("#ffee58"), backgroundColor);
        anim.setDuration(1000);
        anim.start();
    }

    public void setLabelVisibility(boolean visible) {
        // The null check makes this do nothing until onCreateView has stored the label layout.
        if (labelLayout != null) {
            labelLayout.setLabelVisible(visible);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must come from newInstance, since getArguments is used here without a null
        // check.
        question = getArguments().getParcelable("question_arg");
        questionMark = getArguments().getInt("question_mark");
        clickedAnswerIds = getArguments().getLongArray("clicked_answers_ids");
        backgroundColor = AppHelper.getThemeAttrColor(getActivity(), R.attr.cellBackground);
        wrongColor = ContextCompat.getColor(getActivity(), R.color.compatibleRedColor);
        wrongColor = ColorUtils.setAlphaComponent(wrongColor, 204);
        correctColor = ContextCompat.getColor(getActivity(), R.color.compatibleGreenColor);
        correctColor = ColorUtils.setAlphaComponent(correctColor, 204);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_review, container, false);

        long correctAnswerId = question.getCorrectAnswerId();

        ImageView imageView = view.findViewById(R.id.question_imageview);
        // An empty or null image name hides the view; otherwise the lowercased name is resolved at
        // run time as a drawable of this package, with Locale.US keeping the lowercasing the same
        // on every device locale.
        if (TextUtils.isEmpty(question.getImageName())) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            int resId = getResources().getIdentifier(question.getImageName().toLowerCase(Locale.US), "drawable", getActivity().getPackageName());
            imageView.setImageResource(resId);
        }

        TextView q = view.findViewById(R.id.question_content_textview);
        q.setText(question.getContent());

        labelLayout = view.findViewById(R.id.labeledlinearlayout);
        labelLayout.setLabelVisible(question.isLabelVisible());

        TextView markTextView = view.findViewById(R.id.question_mark_textview);
        if (questionMark == -1) {
            markTextView.setText("WRONG");
            markTextView.setTextColor(Color.parseColor("#d50000"));
        } else if (questionMark == 1) {
            markTextView.setText("CORRECT");
            markTextView.setTextColor(Color.parseColor("#00c853"));
        } else {
            markTextView.setText("UNANSWERED");
            markTextView.setTextColor(Color.parseColor("#ffa500"));
        }

        ViewGroup answersContainer = view.findViewById(R.id.answers_container);
        List<Answer> answers = question.getAnswers();
        for (int i = 0; i < answers.size(); i++) {
            Answer answer = answers.get(i);
            LinearLayout answerLayout = (LinearLayout) inflater.inflate(R.layout.item_answer, null);
            answersContainer.addView(answerLayout, -1);
            // A divider follows every answer except the last, appended at the current child count.
            if (i != answers.size() - 1) {
                answersContainer.addView(inflater.inflate(R.layout.item_divider, null), answersContainer.getChildCount(),
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            ImageView answerImageView = answerLayout.findViewById(R.id.answer_imageview);
            TextView answerTextView = answerLayout.findViewById(R.id.answer_textview);
            if (!TextUtils.isEmpty(answer.getImageName())) {
                answerImageView.setVisibility(View.VISIBLE);
                answerTextView.setVisibility(View.GONE);
                int resId = getResources().getIdentifier(answer.getImageName().toLowerCase(Locale.US), "drawable", getActivity().getPackageName());
                answerImageView.setImageResource(resId);
            } else {
                answerImageView.setVisibility(View.GONE);
                answerTextView.setVisibility(View.VISIBLE);
                answerTextView.setText(answer.getText());
            }
            ImageView resultSquare;
            // The correct answer always gets the tick; its row turns the correct colour only if
            // the user picked it.
            if (answer.isCorrect()) {
                resultSquare = answerLayout.findViewById(R.id.answer_square);
                resultSquare.setImageResource(R.drawable.ic_tick);

                if (containsClickedAnswer(answer.getId())) {
                    answerLayout.setBackgroundColor(correctColor);
                    answerTextView.setTextColor(Color.WHITE);
                }
            } else {
                // A wrong answer stays plain unless it was picked, in which case it gets the cross
                // and the wrong colour, so unpicked wrong answers show no icon.
                boolean clicked = containsClickedAnswer(answer.getId());
                if (clicked) {
                    resultSquare = answerLayout.findViewById(R.id.answer_square);
                    resultSquare.setImageResource(R.drawable.ic_cross_auxiliary);
                    answerLayout.setBackgroundColor(wrongColor);
                    answerTextView.setTextColor(Color.WHITE);
                }
            }
        }

        explanationText = view.findViewById(R.id.question_dvsa_explanation_textview);
        explanationText.setText(question.getExplanation());

        explanationCard = view.findViewById(R.id.dvsa_explanation_cardview);
        explanationCard.setVisibility(View.VISIBLE);
        scrollView = view.findViewById(R.id.global_scrollview);

        // The listener reads the content view's window position after its next layout, then
        // removes itself, so it records contentTop once per onCreateView.
        contentView = getActivity().findViewById(android.R.id.content);
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int[] contentLoc = new int[2];
                contentView.getLocationInWindow(contentLoc);
                contentTop = contentLoc[1];
                contentView.removeOnLayoutChangeListener(this);
            }
        });
        return view;
    }
}

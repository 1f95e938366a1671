/*
 * Lists reviewed questions in a RecyclerView under a results chart and switches between five
 * filters: all, wrong, correct, labelled and shown-first-time. The constructor builds one item
 * list per filter up front. Each list begins with the same chart marker and holds the same
 * Question objects, with fresh divider markers between them, or a "no_results" string when only
 * the chart is there. A show method hands one list to updateItems, which removes and inserts rows
 * with matching notify calls, so shared items stay in place.
 */
package review;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.moto.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;

    // properties related to whole set of questions
    private List<Question> questions;
    /**
     * Keyed by question id. -1 and 1 put a question in the wrong and correct filters, and
     * also pick the cross and tick icons.
     */
    private HashMap<Long, Integer> answerResults;
    /**
     * Only the keys are read. A question joins the first-time filter when its id is a key.
     */
    private HashMap<Long, Integer> shownFirstTime;
    /**
     * When this is false, the chart shows the passed text only for a pass and never writes failed.
     */
    private boolean showOutcome;
    private boolean showScore;

    // group of questions filtered by some criteria
    private List<Object> allItems;
    /**
     * Each filter list mixes ChartMarker, Question, DividerMarker and String items; in this class
     * they are filled only in the constructor.
     */
    private List<Object> correctQuestions = new ArrayList<>();
    private List<Object> wrongQuestions = new ArrayList<>();
    private List<Object> labelledQuestions = new ArrayList<>();
    private List<Object> firstTimeQuestions = new ArrayList<>();

    /**
     * This is the list the RecyclerView sees. In this class it changes only through insertItem and
     * removeItem, so each change is notified, and getDisplayedItems returns this same list.
     */
    private List<Object> displayedItems = new ArrayList<>();
    /**
     * These count the questions whose result is 1 or -1; they are set once in the constructor and
     * read by bindResultsChart.
     */
    private int correctCount = 0;
    private int wrongCount = 0;

    /**
     * The marker classes don't override equals, so list lookups match them by identity. The one
     * chart marker shared by all lists therefore stays at position 0 across filter changes, while
     * each list's own dividers are removed and reinserted.
     */
    private static class ChartMarker {
    }

    private static class DividerMarker {
    }

    /**
     * Removing first and then inserting turns displayedItems into newItems, because kept items
     * have the same relative order in every list. Example: going from [chart, q1, d1, q2, d2, q3]
     * to [chart, q2, d3, q3], removal drops d2, q1 and d1, leaving [chart, q2, q3], and then d3 is
     * inserted at index 2.
     */
    private void updateItems(List<Object> newItems) {
        removeMissingItems(newItems);
        insertNewItems(newItems);
    }

    private void insertNewItems(List<Object> filteredItems) {
        // Items are inserted in ascending target index, so every earlier slot already holds its
        // final item and index is the right position.
        for (int index = 0, count = filteredItems.size(); index < count; index++) {
            Object item = filteredItems.get(index);
            if (!displayedItems.contains(item)) {
                insertItem(index, item);
            }
        }
    }

    private void removeMissingItems(List<Object> filteredItems) {
        // Walking backwards keeps the indices of unvisited items valid while removing.
        for (int index = this.displayedItems.size() - 1; index >= 0; index--) {
            if (!filteredItems.contains(this.displayedItems.get(index))) {
                removeItem(index);
            }
        }
    }

    public void insertItem(int index, Object item) {
        displayedItems.add(index, item);
        notifyItemInserted(index);
    }

    public Object getItem(int position) {
        return displayedItems.get(position);
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 1 is a question, 3 a divider and 0 the chart; anything else, which in these lists is
        // only the "no_results" string, becomes 2.
        Object obj = getItem(position);
        if (obj instanceof Question) {
            return 1;
        }
        if (obj instanceof DividerMarker) {
            return 3;
        }
        if (obj instanceof ChartMarker) {
            return 0;
        }
        return 2;
    }

    public List<Object> getDisplayedItems() {
        return displayedItems;
    }

    public Object removeItem(int position) {
        Object model = displayedItems.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public ReviewAdapter(Context context, List<Question> questions, HashMap<Long, Integer> answerResults, HashMap<Long, Integer> shownFirstTime,
                         boolean showOutcome, boolean showScore) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Every question id must be a key of answerResults, because the switch below unboxes its
        // value; values other than -1 and 1 keep a question only in the all list.
        this.questions = Collections.unmodifiableList(questions);
        this.answerResults = answerResults;
        this.shownFirstTime = shownFirstTime;
        this.showOutcome = showOutcome;
        this.showScore = showScore;

        // We add one extra element for the chart element
        allItems = new ArrayList<>(this.questions.size() + 1);
        ChartMarker chartMarker = new ChartMarker();
        allItems.add(chartMarker);
        correctQuestions.add(chartMarker);
        wrongQuestions.add(chartMarker);
        labelledQuestions.add(chartMarker);
        firstTimeQuestions.add(chartMarker);

        for (int i = 0; i < this.questions.size(); i++) {
            Question q = this.questions.get(i);

            // A divider goes before each question except the first, since a size of 1 means only
            // the chart is there; every filter list uses the same check.
            if (allItems.size() > 1) {
                allItems.add(new DividerMarker());
            }
            allItems.add(q);

            switch (this.answerResults.get(q.getId())) {
                case -1:
                    if (wrongQuestions.size() > 1) {
                        wrongQuestions.add(new DividerMarker());
                    }
                    wrongQuestions.add(q);
                    wrongCount++;
                    break;
                case 1:
                    if (correctQuestions.size() > 1) {
                        correctQuestions.add(new DividerMarker());
                    }
                    correctQuestions.add(q);
                    correctCount++;
                    break;
                default:
                    break;
            }

            if (q.isLabelVisible()) {
                if (labelledQuestions.size() > 1) {
                    labelledQuestions.add(new DividerMarker());
                }
                labelledQuestions.add(q);
            }

            if (shownFirstTime.containsKey(q.getId())) {
                if (firstTimeQuestions.size() > 1) {
                    firstTimeQuestions.add(new DividerMarker());
                }
                firstTimeQuestions.add(q);
            }
        }

        // A list holding only the chart gets the "no_results" string, shown through view type 2.
        // Equal strings match across lists, so switching between two empty filters keeps that row.
        if (correctQuestions.size() <= 1) {
            correctQuestions.add("no_results");
        }

        if (wrongQuestions.size() <= 1) {
            wrongQuestions.add("no_results");
        }

        if (labelledQuestions.size() <= 1) {
            labelledQuestions.add("no_results");
        }

        if (firstTimeQuestions.size() <= 1) {
            firstTimeQuestions.add("no_results");
        }

        showAll();
    }

    public void bindResultsChart(ChartViewHolder holder) {
        // The percentage text rounds, while the ring and the pass check truncate. 36 of 42 correct
        // is 85.71, shown as 86% but with currPos 85, which is below the pass mark; 43 of 50 gives
        // exactly 86 and passes.
        float scorePercent = (float) correctCount / questions.size() * 100;
        int currPos = (int) scorePercent;
        String scoreText = String.format(Locale.US, "%.0f", scorePercent) + "%";
        holder.percentText.setText(scoreText);

        // The secondary ring covers correct plus wrong. 40 and 5 of 50 give 90 behind a
        // primary 80.
        float answeredPercent = (float) (correctCount + wrongCount) / questions.size() * 100;
        holder.ringProgress.setProgress(currPos);
        holder.ringProgress.setSecondaryProgress((int) answeredPercent);

        // 86 is the pass mark percentage
        if (showOutcome) {
            holder.passedFailedText.setVisibility(View.VISIBLE);
            if (currPos >= 86) {
                holder.passedFailedText.setText(R.string.passed);
            } else {
                holder.passedFailedText.setText(R.string.failed);
            }
        } else if (currPos >= 86) {
            holder.passedFailedText.setVisibility(View.VISIBLE);
            holder.passedFailedText.setText(R.string.passed);
        }

        // The you_have_answered string is formatted with the correct count and the total number of
        // questions.
        String answeredText = String.format(context.getString(R.string.you_have_answered), correctCount, questions.size());
        holder.answeredText.setText(answeredText);
    }

    public void showAll() {
        updateItems(allItems);
    }

    public void showLabelled() {
        updateItems(labelledQuestions);
    }

    public void showFirstTime() {
        updateItems(firstTimeQuestions);
    }

    public void showCorrect() {
        updateItems(correctQuestions);
    }

    public void showWrong() {
        updateItems(wrongQuestions);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are recycled, so the label, image visibility and result icon are set in both
        // branches on every bind.
        switch (holder.getItemViewType()) {
            case 0:
                // case 0 is the results chart item
                bindResultsChart((ChartViewHolder) holder);
                break;
            case 1:
                int insideIndex = position;
                Question question = (Question) displayedItems.get(insideIndex);
                RevisedQuestionViewHolder questionHolder = (RevisedQuestionViewHolder) holder;

                if (question.isLabelVisible()) {
                    questionHolder.labelLayout.setLabelVisible(true);
                } else {
                    questionHolder.labelLayout.setLabelVisible(false);
                }

                if (TextUtils.isEmpty(question.getImageName())) {
                    questionHolder.imageView.setVisibility(View.GONE);
                } else {
                    questionHolder.imageView.setVisibility(View.VISIBLE);
                    int resId = context.getResources().getIdentifier(question.getImageName().toLowerCase(Locale.US),
                            "drawable", context.getPackageName());
                    questionHolder.imageView.setImageResource(resId);
                }
                questionHolder.contentText.setText(question.getContent());

                // The question's id must be a key of answerResults, or unboxing the missing value
                // throws NullPointerException.
                int result = answerResults.get(question.getId());
                switch (result) {
                    case -1:
                        questionHolder.resultSquare.setImageResource(R.drawable.ic_cross_auxiliary);
                        break;
                    case 1:
                        questionHolder.resultSquare.setImageResource(R.drawable.ic_tick);
                        break;
                    case 0:
                    default:
                        questionHolder.resultSquare.setImageResource(android.R.color.transparent);
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This stays null for any type outside 0 to 3, which getItemViewType never produces.
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 0:
                View view0 = inflater.inflate(R.layout.item_results_chart, parent, false);
                holder = new ChartViewHolder(view0);
                break;
            case 1:
                View view1 = inflater.inflate(R.layout.item_revised_question, parent, false);
                holder = new RevisedQuestionViewHolder(view1);
                break;
            case 2:
                View view2 = inflater.inflate(R.layout.item_no_results_for_current_filter, parent, false);
                holder = new NoResultsViewHolder(view2);
                break;
            case 3:
                View view3 = inflater.inflate(R.layout.item_results_divider, parent, false);
                holder = new DividerViewHolder(view3);
                break;
            default:
                break;
        }

        return holder;
    }
}

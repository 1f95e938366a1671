/*
 * Shows one multiple-choice question with its optional image, answer rows and explanation, and
 * reports each pick to the host activity through AnswerListener. A single click listener uses the
 * picks made so far and the number of correct answers C to choose the row animation, then the
 * score and status to save, and only then updates the pick list. In instant mode a question is
 * judged as soon as C answers are picked; otherwise picks can change freely and a refresh is
 * scheduled once the last one is filled. The picked answer ids go through the arguments and the
 * saved state, so the screen can be rebuilt after recreation.
 */
package com.lanrizo.theorytest.questions;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.lanrizo.theorytest.auxiliary.label.LabeledLinearLayout;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.moto.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import review.Answer;
import review.Question;

public class QuestionFragment extends Fragment {

    /**
     * Bundle keys. CLICKED_ANSWERS_IDS_ARGUMENT is used both for the creation arguments and for
     * the saved instance state.
     */
    private static final String QUESTION_ARGUMENT = "question_arg";
    private static final String CLICKED_ANSWERS_IDS_ARGUMENT = "clicked_answers_ids";
    private static final String SHOW_RESULTS_INSTANTLY_ARGUMENT = "show_results_instantly";

    /**
     * Read from the arguments in onCreate. Its position doubles as the prior score that
     * calculateScore works from.
     */
    private Question question;
    /**
     * Picked answers in click order. Every check in the click listener reads this list before the
     * current click is added to it or removed from it.
     */
    private List<Answer> clickedAnswers;
    /**
     * The answers marked correct. Its size is C, the number of picks that completes the question.
     */
    private List<Answer> correctAnswers;
    /**
     * Maps each answer to its inflated row. The click listener searches it by value to find which
     * answer a clicked row belongs to.
     */
    private HashMap<Answer, LinearLayout> answerViews;
    /**
     * Set in onAttach only when the context is an Activity, and cleared in onDetach.
     */
    private AnswerListener listener;
    /**
     * Theme and palette colours resolved in onCreate and used as the start and end points of the
     * row colour animations.
     */
    private int selectedColor;
    private int wrongColor;
    private int correctColor;
    private int textColor;
    private int backgroundColor;
    /**
     * Assigned in onCreateView, so it stays null until the view exists.
     */
    private LabeledLinearLayout labeledLayout;
    private TextView explanationTextView;
    private CardView explanationCard;
    /**
     * Chooses between judging on the C-th pick with colours and explanation (true) and plain
     * filled squares with a delayed refresh (false).
     */
    private boolean showResultsInstantly;
    private ScrollView globalScrollView;
    /**
     * The activity's content root. Its window position, stored in contentTop, turns window
     * coordinates into scroll offsets.
     */
    private View contentView;
    /**
     * Stays 0 unless instant mode registered the layout listener in onCreateView.
     */
    private int contentTop;

    /**
     * Callbacks the host activity must implement. Every call passes both the question id and its
     * accepted id.
     */
    public interface AnswerListener {
        /**
         * The score is the new position from calculateScore, or the unchanged position when a pick
         * is undone.
         */
        void saveScore(long questionId, String acceptedId, int score);

        /**
         * Status is 1 for right, -1 for wrong, and 0 when a pick is undone in the non-instant
         * mode.
         */
        void saveAnswerStatus(long questionId, String acceptedId, int status);

        /**
         * Called only from refreshRunnable, 900 ms after the last required pick in the non-instant
         * mode.
         */
        void refreshQuestion(long questionId, String acceptedId);

        /**
         * Called after every click with the updated list, so the host always holds the current
         * picks.
         */
        void saveClickedAnswers(long questionId, String acceptedId, List<Answer> clickedAnswers);
    }

    public QuestionFragment() {
    }

    /**
     * Creates a fragment with no restored picks. onCreateView then finds no id array in the
     * arguments and starts empty.
     */
    public static QuestionFragment newInstance(Question question, boolean showResultsInstantly) {
        // Create an instance of the fragment using a Bundle object
        Bundle bundle = new Bundle();
        bundle.putParcelable(QUESTION_ARGUMENT, question);
        bundle.putBoolean(SHOW_RESULTS_INSTANTLY_ARGUMENT, showResultsInstantly);
        QuestionFragment fragment = new QuestionFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Stores the ids as a long array, because the id list is copied into a long[] before it goes
     * into the Bundle.
     */
    public static QuestionFragment newInstanceWithClickedAnswers(Question question, List<Long> clickedAnswersIds, boolean showResultsInstantly) {
        // Create an instance of the fragment using a Bundle object
        Bundle bundle = new Bundle();
        bundle.putParcelable(QUESTION_ARGUMENT, question);

        // A null id list leaves a null array in the bundle, and onCreateView then restores
        // nothing.
        long[] clicked = null;
        if (clickedAnswersIds != null) {
            clicked =new long[clickedAnswersIds.size()];
            for (int i = 0; i < clickedAnswersIds.size(); i++) {
                clicked[i] = clickedAnswersIds.get(i);
            }
        }
        bundle.putLongArray(CLICKED_ANSWERS_IDS_ARGUMENT, clicked);
        bundle.putBoolean(SHOW_RESULTS_INSTANTLY_ARGUMENT, showResultsInstantly);

        QuestionFragment fragment = new QuestionFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The host is cast to AnswerListener, so it must implement it. Other contexts leave listener
     * unset.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            listener = (AnswerListener) context;
        }
    }

    /**
     * Reads the arguments and resolves the colours once, before any view is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        question = getArguments().getParcelable(QUESTION_ARGUMENT);
        // Defaults to instant mode if the flag is missing.
        showResultsInstantly = getArguments().getBoolean(SHOW_RESULTS_INSTANTLY_ARGUMENT, true);

        textColor = AppHelper.getThemeAttrColor(getActivity(), R.attr.cellTextColor);
        backgroundColor = AppHelper.getThemeAttrColor(getActivity(), R.attr.cellBackground);

        // Red and green get alpha (int)(255 × 0.8) = 204 of 255, so the row behind shows through
        // slightly.
        wrongColor = ContextCompat.getColor(getActivity(), R.color.compatibleRedColor);
        wrongColor = ColorUtils.setAlphaComponent(wrongColor, (int) (255f * 0.8f));

        correctColor = ContextCompat.getColor(getActivity(), R.color.compatibleGreenColor);
        correctColor = ColorUtils.setAlphaComponent(correctColor, (int) (255f * 0.8f));

        selectedColor = AppHelper.getThemeAttrColor(getActivity(), R.attr.cellSelectedColor);
    }

    /**
     * Builds the question and one row per answer and attaches the shared click listener. It then
     * restores any earlier picks from saved state or arguments without running the click logic.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        final View rootView = inflater.inflate(R.layout.fragment_question_extended, container, false);

        // Recreated with each view so that it holds only the rows of the current layout.
        answerViews = new HashMap<>();

        // Set question image and question content
        ImageView imageView = rootView.findViewById(R.id.question_imageview);

        // A question without an image name hides the image view. Otherwise the name is lowercased
        // and looked up as a drawable resource.
        if (TextUtils.isEmpty(question.getImageName())) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            // Locale.US keeps the lowercasing independent of the device language, since resource
            // names are lowercase ASCII.
            String correctedImageName = question.getImageName().toLowerCase(Locale.US);
            int drawableResourceId = getResources().getIdentifier(correctedImageName, "drawable", getActivity().getPackageName());
            imageView.setImageResource(drawableResourceId);
        }

        TextView contentTextView = rootView.findViewById(R.id.question_content_textview);
        contentTextView.setText(question.getContent());

        labeledLayout = rootView.findViewById(R.id.labeledlinearlayout);
        labeledLayout.setLabelVisible(question.isLabelVisible());

        clickedAnswers = new ArrayList<>();

        List<Answer> answerList = question.getAnswers();
        correctAnswers = new ArrayList<>();
        for (Answer a : answerList) {
            if (a.isCorrect()) {
                correctAnswers.add(a);
            }
        }
        // C is the number of picks that completes the question. Example: two answers flagged
        // correct give C = 2 and show the prompt "Choose 2 answers".
        final int C = correctAnswers.size();

        if (C > 1) {
            TextView chooseAnswersTextView = rootView.findViewById(R.id.choose_answers_textview);
            chooseAnswersTextView.setVisibility(View.VISIBLE);
            chooseAnswersTextView.setText("Choose " + C + " answers");
        }

        // One listener serves every row. It runs three stages in order on the state before this
        // click: appearance, score and status, then disabling and explanation. Only after that is
        // the pick list updated and sent to the listener.
        final View.OnClickListener answerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout clickedView = (LinearLayout) view;

                // Reverse lookup over the map. Every row comes from this fragment's map, so the
                // exception marks a view that was never registered.
                Answer clickedAnswerObject = null;
                for (Map.Entry<Answer, LinearLayout> entry : answerViews.entrySet()) {
                    if (clickedView.equals(entry.getValue())) {
                        clickedAnswerObject = entry.getKey();
                    }
                }

                if (clickedAnswerObject == null) {
                    throw new RuntimeException("clickedAnswerObject == null");
                }

                // Answer appearance handling
                if (showResultsInstantly) {
                    // Undoing a pick in instant mode puts back the theme's
                    // selectableItemBackground, which brings back the normal look and ripple in
                    // place of the solid selected colour.
                    if (isClicked(clickedAnswerObject)) {
                        // Return ripple effect of previous state
                        TypedValue outValue = new TypedValue();
                        getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.selectableItemBackground, outValue, true);
                        clickedView.setBackgroundResource(outValue.resourceId);
                    } else if (clickedAnswers.size() + 1 == C) {
                        // The completing pick is right only if it is correct and nothing picked
                        // before it is wrong. Example: C = 2 with one correct answer already
                        // picked; clicking the other correct answer turns both rows green over 400
                        // ms.
                        if (clickedAnswerObject.isCorrect() && !hasWrongClickedAnswer()) {
                            List<Answer> answersList = new ArrayList<>();
                            for (Answer a : clickedAnswers) {
                                answersList.add(a);
                            }
                            answersList.add(clickedAnswerObject);

                            // The list holds the earlier picks plus the current one, which is not
                            // yet in clickedAnswers.
                            for (Answer answer : answersList) {
                                LinearLayout currView = answerViews.get(answer);
                                // Earlier picks fade from the selected colour, while the current
                                // pick is not in the list yet and so fades from the plain
                                // background.
                                int initColor = clickedAnswers.contains(answer) ? selectedColor : backgroundColor;
                                ObjectAnimator anim = ObjectAnimator.ofObject(currView, "backgroundColor", new ArgbEvaluator(), initColor, correctColor);
                                anim.setDuration(400);
                                anim.start();

                                TextView answerTextView = currView.findViewById(R.id.answer_textview);
                                ObjectAnimator textColorAnim = ObjectAnimator.ofObject(answerTextView, "textColor", new ArgbEvaluator(), textColor, Color.WHITE);
                                textColorAnim.setDuration(400);
                                textColorAnim.start();

                                ImageView imageView = currView.findViewById(R.id.answer_square);
                                animateTick(imageView);
                            }
                        } else {
                            // At least one pick is wrong. Each pick turns green or red over a
                            // slower 1000 ms, with a slow tick or a cross in its square.
                            List<Answer> answersList = new ArrayList<>();
                            for (Answer a : clickedAnswers) {
                                answersList.add(a);
                            }
                            answersList.add(clickedAnswerObject);

                            for (Answer answer : answersList) {
                                LinearLayout currView = answerViews.get(answer);
                                int initColor = clickedAnswers.contains(answer) ? selectedColor : backgroundColor;
                                int finalColor = answer.isCorrect() ? correctColor : wrongColor;
                                ObjectAnimator anim = ObjectAnimator.ofObject(currView, "backgroundColor", new ArgbEvaluator(), initColor, finalColor);
                                anim.setDuration(1000);
                                anim.start();

                                TextView answerTextView = currView.findViewById(R.id.answer_textview);
                                ObjectAnimator textColorAnim = ObjectAnimator.ofObject(answerTextView, "textColor", new ArgbEvaluator(), textColor, Color.WHITE);
                                textColorAnim.setDuration(1000);
                                textColorAnim.start();

                                ImageView imageView = currView.findViewById(R.id.answer_square);
                                if (answer.isCorrect()) {
                                    animateSlowTick(imageView);
                                } else {
                                    animateCross(imageView);
                                }
                            }

                            // After 700 ms, correct answers that were not picked get a tick, so
                            // the user sees which ones were missed. The run is skipped if the
                            // fragment is no longer visible.
                            final Answer finalAnswer = clickedAnswerObject;
                            rootView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (QuestionFragment.this.isVisible()) {
                                        for (Answer answer : correctAnswers) {
                                            // clickedAnswers still lacks the final pick when this
                                            // runs, because the runnable captured the list object
                                            // and not a copy. finalAnswer is therefore excluded
                                            // separately.
                                            if (!clickedAnswers.contains(answer) && !answer.equals(finalAnswer)) {
                                                LinearLayout currView = answerViews.get(answer);
                                                ImageView imageView = currView.findViewById(R.id.answer_square);
                                                animateTick(imageView);
                                            }
                                        }
                                    }
                                }
                            }, 700);
                        }
                    } else {
                        // A pick that does not complete the question only fades to the selected
                        // colour.
                        ObjectAnimator anim = ObjectAnimator.ofObject(clickedView, "backgroundColor", new ArgbEvaluator(), backgroundColor, selectedColor);
                        anim.setDuration(400);
                        anim.start();
                    }
                } else {
                    // If not showing results instantly
                    if (isClicked(clickedAnswerObject)) {
                        // If clicked in past
                        cancelRefresh();
                        // Non-instant mode: undoing a pick cancels any pending refresh and clears
                        // the square.
                        ImageView imageView = clickedView.findViewById(R.id.answer_square);
                        imageView.setImageResource(android.R.color.transparent);
                    } else if (clickedAnswers.size() + 1 > C) {
                        cancelRefresh();
                        if (C == 1) {
                            if (clickedAnswers.size() != 1) {
                                throw new RuntimeException("clickedAnswersList.size() != 1");
                            }
                            // With C = 1 the list is expected to hold exactly one answer here,
                            // because size + 1 > 1 and the swap below keeps it at one.
                            Answer clickedAnswer = clickedAnswers.get(0);
                            View clickedAnswerView = answerViews.get(clickedAnswer);
                            ImageView imageView = clickedAnswerView.findViewById(R.id.answer_square);
                            imageView.setImageResource(android.R.color.transparent);

                            // Animate current answer
                            ImageView currentImageView = clickedView.findViewById(R.id.answer_square);
                            animateFillingSquare(currentImageView);
                        } else {
                            // Show dialog to deselect some answers
                            createSelectDialog(C).show();
                        }
                    } else if (clickedAnswers.size() + 1 == C) {
                        // About to fill last
                        ImageView imageView = clickedView.findViewById(R.id.answer_square);
                        animateFillingSquare(imageView);
                        // The last required pick schedules refreshQuestion after 900 ms. Undoing a
                        // pick or overflowing first cancels it through cancelRefresh.
                        rootView.postDelayed(refreshRunnable, 900);
                    } else {
                        // Animate current answer
                        ImageView currentImageView = clickedView.findViewById(R.id.answer_square);
                        animateFillingSquare(currentImageView);
                    }
                }

                // Score status handling
                if (showResultsInstantly) {
                    // Instant mode scores only the completing pick. Undone picks and earlier picks
                    // save nothing.
                    if (!isClicked(clickedAnswerObject)) {
                        // If not clicked
                        if (clickedAnswers.size() + 1 == C) {
                            // About to fill last
                            List<Answer> answers = new ArrayList<>();
                            for (Answer a : clickedAnswers) {
                                answers.add(a);
                            }
                            answers.add(clickedAnswerObject);

                            int score, status;
                            // allCorrect covers the earlier picks and the current one together, so
                            // one wrong answer anywhere makes the status -1.
                            if (allCorrect(answers)) {
                                score = calculateScore(question.getPosition(), true);
                                status = 1;
                            } else {
                                score = calculateScore(question.getPosition(), false);
                                status = -1;
                            }

                            // The score and the status are saved in that order.
                            listener.saveScore(question.getId(), question.getAcceptedId(), score);
                            listener.saveAnswerStatus(question.getId(), question.getAcceptedId(), status);

                            // The new score becomes the question's position, so a later evaluation
                            // builds on it.
                            question.setPosition(score);
                        }
                    }
                } else {
                    // Non-instant mode never calls setPosition, so every evaluation here starts
                    // from the same stored position.
                    if (isClicked(clickedAnswerObject)) {
                        // If clicked in past
                        int score = question.getPosition();
                        listener.saveScore(question.getId(), question.getAcceptedId(), score);
                        listener.saveAnswerStatus(question.getId(), question.getAcceptedId(), 0);
                    } else if (clickedAnswers.size() + 1 > C) {
                        // About to overflow
                        if (C == 1) {
                            // If one possible right answer
                            int score, status;
                            // A swap with C = 1 is judged on the new pick alone. With C > 1 an
                            // overflow saves nothing, because the pick is refused.
                            if (clickedAnswerObject.isCorrect()) {
                                score = calculateScore(question.getPosition(), true);
                                status = 1;
                            } else {
                                score = calculateScore(question.getPosition(), false);
                                status = -1;
                            }
                            listener.saveScore(question.getId(), question.getAcceptedId(), score);
                            listener.saveAnswerStatus(question.getId(), question.getAcceptedId(), status);
                        }
                    } else if (clickedAnswers.size() + 1 >= C) {
                        // If reaching the limit
                        List<Answer> answers = new ArrayList<>();
                        // Only reached when size + 1 equals C, since larger counts were handled
                        // above. The full set of picks is then judged.
                        for (Answer a : clickedAnswers) {
                            answers.add(a);
                        }
                        answers.add(clickedAnswerObject);

                        int score, status;
                        if (allCorrect(answers)) {
                            score = calculateScore(question.getPosition(), true);
                            status = 1;
                        } else {
                            score = calculateScore(question.getPosition(), false);
                            status = -1;
                        }

                        listener.saveScore(question.getId(), question.getAcceptedId(), score);
                        listener.saveAnswerStatus(question.getId(), question.getAcceptedId(), status);
                    }
                }

                // A completed instant question disables every row, so no further clicks reach this
                // listener.
                if (showResultsInstantly && !isClicked(clickedAnswerObject) && clickedAnswers.size() + 1 == C) {
                    for (LinearLayout answerView : answerViews.values()) {
                        answerView.setEnabled(false);
                    }
                }

                // Explanation visibility
                if (showResultsInstantly && !isClicked(clickedAnswerObject) && clickedAnswers.size() + 1 == C) {
                    // The explanation views are looked up only in instant mode, which is the only
                    // mode that uses them here.
                    explanationTextView.setText(question.getExplanation());
                    explanationCard.setVisibility(View.VISIBLE);
                }

                boolean interceptUpdating = false;
                // With one correct answer, a second pick swaps places with the first. With more, an
                // extra pick is refused (the dialog asks to deselect). The add/remove below is skipped.
                if (!showResultsInstantly && !isClicked(clickedAnswerObject) && clickedAnswers.size() + 1 > C) {
                    interceptUpdating = true;
                    if (C == 1) {
                        // Replace the previously clicked answer instead of adding one
                        clickedAnswers.remove(0);
                        clickedAnswers.add(clickedAnswerObject);
                    }
                }

                // Toggles the pick. Undoing removes it and a new pick is appended, which keeps
                // clickedAnswers in click order.
                if (!interceptUpdating) {
                    if (isClicked(clickedAnswerObject)) {
                        clickedAnswers.remove(clickedAnswerObject);
                    } else {
                        clickedAnswers.add(clickedAnswerObject);
                    }
                }

                // The list is sent on every click, including a refused overflow where it is
                // unchanged.
                listener.saveClickedAnswers(question.getId(), question.getAcceptedId(), clickedAnswers);
            }
        };

        LinearLayout answersLayout = rootView.findViewById(R.id.answers_container);

        // Rows are added in the question's answer order, with a divider between neighbouring rows
        // but none after the last.
        for (int i = 0; i < answerList.size(); i++) {
            final Answer answer = answerList.get(i);
            // Inflated without a parent and added with MATCH_PARENT as its width.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.item_answer, null);
            answerViews.put(answer, layout);
            answersLayout.addView(layout, LinearLayout.LayoutParams.MATCH_PARENT);

            if (i != answerList.size() - 1) {
                View dividerView = inflater.inflate(R.layout.item_divider, answersLayout, false);
                answersLayout.addView(dividerView);
            }

            ImageView answerImageView = layout.findViewById(R.id.answer_imageview);
            TextView textView = layout.findViewById(R.id.answer_textview);
            // An answer with an image shows only the image. Otherwise only its text is shown.
            if (!TextUtils.isEmpty(answer.getImageName())) {
                answerImageView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                String correctedImageName = answer.getImageName().toLowerCase(Locale.US);
                int drawableResourceId = getResources().getIdentifier(correctedImageName, "drawable", getActivity().getPackageName());
                answerImageView.setImageResource(drawableResourceId);
            } else {
                answerImageView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(answer.getText());
            }

            layout.setOnClickListener(answerClickListener);
        }

        // Only looked up in instant mode. In the other mode these fields stay null.
        if (showResultsInstantly) {
            explanationTextView = rootView.findViewById(R.id.question_dvsa_explanation_textview);
            explanationCard = rootView.findViewById(R.id.dvsa_explanation_cardview);
        }

        globalScrollView = rootView.findViewById(R.id.global_scrollview);

        // Records where the content root sits in the window the first time it is laid out, then
        // removes the listener so the value is measured once.
        if (showResultsInstantly) {
            contentView = getActivity().findViewById(android.R.id.content);
            contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                    // Populate content top pos
                    int y[] = new int[2];
                    contentView.getLocationInWindow(y);
                    contentTop = y[1];
                    // Removing the listener inside its own callback keeps later layouts from
                    // changing contentTop.
                    contentView.removeOnLayoutChangeListener(this);
                }
            });
        }

        long clickedIds[] = null;
        // Saved state wins over the arguments, so picks made since creation survive recreation.
        if (savedInstanceState == null) {
            clickedIds = getArguments().getLongArray(CLICKED_ANSWERS_IDS_ARGUMENT);
        } else {
            clickedIds = savedInstanceState.getLongArray(CLICKED_ANSWERS_IDS_ARGUMENT);
        }
        // Each id is matched against every answer, and a matching answer is added once for each
        // time its id appears.
        if (clickedIds != null) {
            for (int i = 0; i < clickedIds.length; i++) {
                long id = clickedIds[i];
                for (Answer a : answerList) {
                    long aId = a.getId();
                    if (aId == id) {
                        clickedAnswers.add(a);
                    }
                }
            }

            // Restores the final look without animation or listener calls. A completed instant
            // question shows its ticks, colours and explanation, and an unfinished one shows its
            // highlighted picks.
            if (clickedAnswers.size() > 0) {
                if (showResultsInstantly) {
                    // Every correct answer gets a tick, whether it was picked or not, just as the
                    // delayed tick does after a live wrong completion.
                    if (clickedAnswers.size() == C) {
                        // Mark correct answers with a tick
                        for (final Answer answer : correctAnswers) {
                            View view = answerViews.get(answer);
                            ImageView image = view.findViewById(R.id.answer_square);
                            image.setImageResource(R.drawable.ic_tick);
                        }
                        // Color clicked answers by correctness
                        for (final Answer answer : clickedAnswers) {
                            LinearLayout currView = answerViews.get(answer);
                            if (answer.isCorrect()) {
                                currView.setBackgroundColor(correctColor);
                                TextView textView = currView.findViewById(R.id.answer_textview);
                                textView.setTextColor(Color.WHITE);
                            } else {
                                // A wrong pick gets the cross drawable and the red background.
                                ImageView image = currView.findViewById(R.id.answer_square);
                                image.setImageResource(R.drawable.ic_cross_auxiliary);

                                currView.setBackgroundColor(wrongColor);

                                TextView textView = currView.findViewById(R.id.answer_textview);
                                textView.setTextColor(Color.WHITE);
                            }
                        }
                    } else {
                        // Highlight answers selected so far
                        for (Answer answer : clickedAnswers) {
                            // Fewer than C picks means the question is still open, so its picks
                            // only get the selected colour.
                            LinearLayout currView = answerViews.get(answer);
                            currView.setBackgroundColor(selectedColor);
                        }
                    }
                } else {
                    // Non-instant mode shows the final frame of the filling square as a static
                    // drawable rather than animating it.
                    for (Answer answer : clickedAnswers) {
                        View view = answerViews.get(answer);
                        ImageView image = view.findViewById(R.id.answer_square);
                        image.setImageResource(R.drawable.filling_square_vector);
                    }
                }
                
                // We need to disable answers
                if (showResultsInstantly && clickedAnswers.size() == C) {
                    // Mirrors the click path: a completed instant question keeps its rows disabled
                    // after recreation.
                    for (LinearLayout answerView : answerViews.values()) {
                        answerView.setEnabled(false);
                    }
                }

                // Explanation visibility
                if (showResultsInstantly && clickedAnswers.size() == C) {
                    explanationTextView.setText(question.getExplanation());
                    explanationCard.setVisibility(View.VISIBLE);
                }
            }
        }

        return rootView;
    }

    /**
     * Clearing the listener ties it to the attached host. The delayed runnables check isVisible
     * before they use it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Saves the picked answers as an id array in click order, which onCreateView reads back under
     * the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        long clickedIds[] = new long[clickedAnswers.size()];

        for (int i = 0; i < clickedAnswers.size(); i++) {
            Answer answer = clickedAnswers.get(i);
            long id = answer.getId();
            clickedIds[i] = id;
        }

        outState.putLongArray(CLICKED_ANSWERS_IDS_ARGUMENT, clickedIds);
    }

    /**
     * Posted through rootView.postDelayed, so cancelRefresh must remove it through the same view's
     * handler.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isVisible()) {
                listener.refreshQuestion(question.getId(), question.getAcceptedId());
            }
        }
    };

    /**
     * Depends on the view and its handler, so it is meant for use while the view is attached.
     */
    public void cancelRefresh() {
        getView().getHandler().removeCallbacks(refreshRunnable);
    }

    /**
     * Built fresh on each overflow. C appears in the title so the user knows how many picks are
     * allowed.
     */
    private AlertDialog createSelectDialog(int C) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Select " + C + " answers")
                .setMessage(R.string.deselect_some_answers)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();

        // The accent colour is set in onShow because the dialog's buttons exist only once the
        // dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                int accentColor = AppHelper.getAccentColor(getActivity());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(accentColor);
            }
        });

        return dialog;
    }

    /**
     * Shows the explanation in a dialog, used by finishQuestion when the explanation card is not
     * shown inline.
     */
    private AlertDialog createExplanationDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("DVSA explanation")
                .setMessage(question.getExplanation())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                int accentColor = AppHelper.getAccentColor(getActivity());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(accentColor);
            }
        });

        return dialog;
    }

    // A correct answer extends a non-negative position by one, a wrong one moves it below zero
    public static int calculateScore(int priorPos, boolean correct) {
        // Examples: prior 2 right gives 3 and wrong gives -1. Prior -2 right gives 1 and wrong
        // gives -3. Prior 0 wrong gives -1.
        int rightDelta = priorPos >= 0 ? priorPos + 1 : 1;
        // A positive streak drops straight to -1 on a wrong answer, while zero or a negative
        // streak counts further down.
        int wrongDelta = priorPos > 0 ? -1 : priorPos - 1;

        if (correct) {
            return rightDelta;
        } else {
            return wrongDelta;
        }
    }

    /**
     * Compares with equals, so an answer counts as picked if any equal Answer object is in the
     * list.
     */
    private boolean isClicked(Answer answer) {
        for (int i = 0; i < clickedAnswers.size(); i++) {
            if (clickedAnswers.get(i).equals(answer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the earlier picks are checked. The pick being clicked is judged separately.
     */
    private boolean hasWrongClickedAnswer() {
        for (Answer a : clickedAnswers) {
            if (!a.isCorrect()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty list returns true.
     */
    private boolean allCorrect(List<Answer> answerList) {
        for (Answer a : answerList) {
            if (!a.isCorrect()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first correct row in the HashMap's iteration order. That order is unspecified,
     * so with several correct answers any one of them may be returned.
     */
    public View findCorrectAnswerView() {
        for (Map.Entry<Answer, LinearLayout> entry : answerViews.entrySet()) {
            Answer key = entry.getKey();
            LinearLayout value = entry.getValue();
            if (key.isCorrect()) {
                return value;
            }
        }

        // Reached only when the question has no correct answer at all.
        throw new RuntimeException("No correct answer");
    }

    /**
     * Scrolls so that the top of the correct row lines up with the top of the content area, then
     * runs callback 150 ms after the scroll starts.
     */
    public void scrollToCorrectAnswer(final Runnable callback) {
        // If the scroll view reference is null, a Crashlytics log line is written when the
        // crash-report preference allows it (default true), and the view is looked up again from
        // the fragment's view.
        if (globalScrollView == null) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
            boolean sendCrashReport = sharedPreferences.getBoolean("crash_reports_enabled_current_value", true);

            if (sendCrashReport) {
                FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                firebaseCrashlytics.log("scrollToCorrectAnswer: globalScrollView == null");
            }

            globalScrollView = getView().findViewById(R.id.global_scrollview);
        }

        View correctAnswerView = findCorrectAnswerView();

        int y[] = new int[2];
        correctAnswerView.getLocationInWindow(y);

        // Window y minus contentTop gives the row's offset from the visible top, and adding the
        // current scroll gives an absolute target. Example: row at 900, contentTop 80, scrollY 200
        // gives 1020.
        final int targetScroll = y[1] - contentTop + globalScrollView.getScrollY();
        // Posting defers the scroll until the scroll view's queued work, such as a pending layout,
        // has run.
        globalScrollView.post(new Runnable() {
            @Override
            public void run() {
                globalScrollView.smoothScrollTo(globalScrollView.getScrollX(), targetScroll);

                globalScrollView.postDelayed(callback, 150);
            }
        });
    }

    /**
     * In instant mode after completion, scrolls to the inline explanation card and flashes it.
     * Otherwise it opens the explanation dialog.
     */
    public void finishQuestion() {
        if (showResultsInstantly) {
            // The card is visible only when the picks equal the number of correct answers, which
            // is the same completion test used in onCreateView.
            if (clickedAnswers.size() == correctAnswers.size()) {
                int y[] = new int[2];
                explanationCard.getLocationInWindow(y);

                // Same window-to-scroll conversion as scrollToCorrectAnswer, applied to the
                // explanation card.
                final int targetScroll = y[1] - contentTop + globalScrollView.getScrollY();

                globalScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        globalScrollView.smoothScrollTo(globalScrollView.getScrollX(), targetScroll);
                    }
                });

                // Five colour keyframes over 1000 ms give four 250 ms segments. The card keeps its
                // background, fades to the highlight colour, holds it, then fades back.
                ObjectAnimator colorAnim = ObjectAnimator.ofObject(explanationCard, "backgroundColor", new ArgbEvaluator(), backgroundColor, backgroundColor, Color.parseColor("#ffee58"), Color.parseColor("#ffee58"), backgroundColor);
                colorAnim.setDuration(1000);
                colorAnim.start();
            } else {
                createExplanationDialog().show();
            }
        } else {
            createExplanationDialog().show();
        }
    }

    /**
     * Safe to call before onCreateView, when labeledLayout is still null.
     */
    public void setLabelVisibility(boolean visibility) {
        if (labeledLayout != null) {
            labeledLayout.setLabelVisible(visibility);
        }
    }

    /**
     * Draws the cross in two strokes. The second starts 350 ms after the first, and only if the
     * fragment is still visible.
     */
    public void animateCross(ImageView imageView) {
        AnimatedVectorDrawableCompat firstLine = AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.avd_cross_first_line);
        imageView.setImageDrawable(firstLine);
        firstLine.start();

        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (QuestionFragment.this.isVisible()) {
                    AnimatedVectorDrawableCompat secondLine = AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.avd_cross_second_line);
                    imageView.setImageDrawable(secondLine);
                    secondLine.start();
                }
            }
        }, 350);
    }

    /**
     * Each call creates a new drawable, so the animation always starts from its first frame.
     */
    public void animateFillingSquare(ImageView imageView) {
        AnimatedVectorDrawableCompat fillingSquare = AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.avd_filling_square);
        imageView.setImageDrawable(fillingSquare);
        fillingSquare.start();
    }

    /**
     * A slower tick, used for correct picks when the answer set was wrong.
     */
    public void animateSlowTick(ImageView imageView) {
        AnimatedVectorDrawableCompat slowTick = AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.avd_slow_tick);
        imageView.setImageDrawable(slowTick);
        slowTick.start();
    }

    /**
     * Used for all-correct completions and for revealing correct answers that were not picked.
     */
    public void animateTick(ImageView imageView) {
        AnimatedVectorDrawableCompat tick = AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.avd_tick);
        imageView.setImageDrawable(tick);
        tick.start();
    }
}

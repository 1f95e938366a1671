/*
 * Shows a paged review of test questions, one QuestionReviewFragment per question, loaded from
 * TestDatabase with SQL clauses passed in the launch intent. The intent also brings per-question
 * marks and clicked answer ids, keyed by question id, plus optional case studies whose answer
 * content replaces each question's content. Navigation buttons, a flag toggle that writes to the
 * database, a question counter and a progress bar all follow the pager's current position. A
 * tutorial-mode launch adds a one-time showcase over the top panel that ends the screen with a
 * result code. Time spent between resume and pause is added to a stored total, and the screen is
 * reported to analytics when that is enabled.
 */
package com.lanrizo.theorytest.questions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.CustomViewPager;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.FancyShowCaseListener;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.FancyShowCaseView;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.FocusShape;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.OnViewInflateListener;
import com.lanrizo.theorytest.moto.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.database.TestDatabase;
import casestudies.CaseStudy;
import casestudies.CaseStudyAnswer;
import review.Question;
import review.QuestionReviewFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuestionsReviewActivity extends AppCompatActivity {
    /**
     * Saved-state key, so that a recreated activity does not show the tutorial again after it was
     * skipped or completed.
     */
    private static final String TUTORIAL_SKIPPED_OR_COMPLETED = "tutorial_skipped_or_completed";
    private FirebaseAnalytics firebaseAnalytics;
    private SharedPreferences preferences;
    private boolean analyticsEnabled;

    private TestDatabase questionRepository;
    private List<Question> questions;
    /**
     * Marks and clicked answer ids are looked up by question id when each page is built; a missing
     * id yields null for that page.
     */
    private HashMap<Long, Integer> marks;
    private HashMap<Long, List<Long>> clickedIds;
    private CustomViewPager viewPager;
    private QuestionPagerAdapter pagerAdapter;

    private TextView questionNumberTextView;
    private ImageButton flagButton;
    private ProgressBar progressBar;

    /**
     * tutorialShown limits the layout-triggered showcase to one run per instance.
     * tutorialSkippedOrCompleted survives recreation through onSaveInstanceState.
     */
    private boolean tutorialShown, tutorialSkippedOrCompleted;
    private ArrayList<CaseStudy> caseStudies;
    private boolean hasCaseStudies = false;

    /**
     * Set in onResume and read in onPause to measure each visible stretch.
     */
    private long lastResumeTime;

    /**
     * The extra keys here must match the ones onCreate and onResume read back. The two maps go in
     * as Serializable extras.
     */
    public static Intent createIntent(Context context, String questionsWhereClause, String questionsOrderByClause,
                                      HashMap<Long, Integer> questionMarks, HashMap<Long, List<Long>> clickedIds, int viewPagerStartPosition,
                                      String firebaseReviewString) {
        Intent intent = new Intent(context, QuestionsReviewActivity.class);
        intent.putExtra("questions_where_clause", questionsWhereClause);
        intent.putExtra("questions_order_by_clause", questionsOrderByClause);
        intent.putExtra("questions_marks", questionMarks);
        intent.putExtra("questions_clicked_ids", clickedIds);
        intent.putExtra("view_pager_start_position", viewPagerStartPosition);
        intent.putExtra("firebase_review_string", firebaseReviewString);
        return intent;
    }

    /**
     * Adds the tutorial_mode flag that onCreate checks before arming the showcase.
     */
    public static Intent createTutorialIntent(Context context, String questionsWhereClause, String questionsOrderByClause,
                                      HashMap<Long, Integer> questionMarks, HashMap<Long, List<Long>> clickedIds, int viewPagerStartPosition,
                                              boolean tutorialMode, String firebaseReviewString) {
        Intent intent = createIntent(context, questionsWhereClause, questionsOrderByClause, questionMarks, clickedIds, viewPagerStartPosition, firebaseReviewString);
        intent.putExtra("tutorial_mode", tutorialMode);
        return intent;
    }

    /**
     * The case-study list makes onCreate swap each question's content for the matching case-study
     * answer content.
     */
    public static Intent createCaseStudyIntent(Context context, String questionsWhereClause, String questionsOrderByClause,
                                               HashMap<Long, Integer> questionMarks, HashMap<Long, List<Long>> clickedIds, int viewPagerStartPosition,
                                               ArrayList<CaseStudy> caseStudies, String firebaseReviewString) {
        Intent intent = createIntent(context, questionsWhereClause, questionsOrderByClause, questionMarks, clickedIds, viewPagerStartPosition, firebaseReviewString);
        intent.putParcelableArrayListExtra("selected_case_studies", caseStudies);
        return intent;
    }

    /**
     * The colour follows the Question model's label state rather than the fragment, so it stays
     * correct for pages whose fragment has been destroyed.
     */
    private void updateFlagColor(int viewPagerCurrentPosition) {
        if (questions.get(viewPagerCurrentPosition).isLabelVisible())
            flagButton.setColorFilter(AppHelper.getThemeAttrColor(this,R.attr.flagBarItemColor));
        else flagButton.setColorFilter(AppHelper.getThemeAttrColor(this,R.attr.navBarTintColor));
    }

    /**
     * The current page may have no cached fragment. In that case only the model holds the new
     * state, and that model is passed to the fragment when the page is built again.
     */
    private void setCurrentFragmentFlagged(boolean flagged) {
        int viewPagerCurrentPosition = viewPager.getCurrentItem();
        QuestionReviewFragment f = ((QuestionReviewFragment) pagerAdapter.getFragment(viewPagerCurrentPosition));
        if (f != null) f.setLabelVisibility(flagged);
    }

    /**
     * currentQuestion is 1-based. For example, question 5 of 20 gives a progress of 5 × 100 / 20 =
     * 25.
     */
    private void updateQuestionNumber(int currentQuestion) {
        int questionsCount = pagerAdapter.getCount();
        String text = String.format(getString(R.string.question_number), currentQuestion, questionsCount);
        questionNumberTextView.setText(text);
        progressBar.setProgress((int) (currentQuestion * 100.f / questionsCount));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView, so the layout and the theme attributes read
        // below resolve against it.
        if (AppHelper.isNightModeOn(this))
            setTheme(R.style.DarkTheme);
        else setTheme(AppHelper.getThemeStyleRes(this));

        setContentView(R.layout.activity_questions_review);

        preferences = getSharedPreferences("app_settings",Context.MODE_PRIVATE);
        // Analytics defaults to on. firebaseAnalytics is created only when it is enabled, which is
        // why onResume checks the same flag before using it.
        analyticsEnabled = preferences.getBoolean("analytics_enabled_current_value",true);
        if (analyticsEnabled) {
            // Enable analytics reporting
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        boolean isPrimaryBase = preferences.getBoolean("are_primary_categories_chosen", true);
        questionRepository = new TestDatabase(this,isPrimaryBase);


        Bundle extrasBundle = getIntent().getExtras();
        String whereClause = extrasBundle.getString("questions_where_clause");
        String orderByClause = extrasBundle.getString("questions_order_by_clause");
        // The caller's where and order-by clauses decide which questions are loaded and in what
        // order, and so fix each page's position.
        questions = questionRepository.queryQuestions(whereClause, null, orderByClause, null);
        caseStudies = extrasBundle.getParcelableArrayList("selected_case_studies");
        if (caseStudies != null && !caseStudies.isEmpty()) hasCaseStudies = true;

        // Take each question's content from its case study
        if (hasCaseStudies) {
            // Maps each case-study accepted id to the case study whose answers contain it. If an
            // id repeats, the later case study wins.
            HashMap<String,CaseStudy> questionToCase = new HashMap<>();
            for (CaseStudy cs : caseStudies)
                for (CaseStudyAnswer csa : cs.getAnswers()) {
                    questionToCase.put(csa.getAcceptedId(),cs);
                }
            for (Question q : questions) {
                // Each loaded question's accepted id has to appear among the selected case
                // studies' answers, because both lookups are used without a null check.
                CaseStudy cs = questionToCase.get(q.getAcceptedId());
                CaseStudyAnswer csa = cs.findByAcceptedId(q.getAcceptedId());
                q.setContent(csa.getContent());
            }
        }

        // The maps come back as Serializable and are cast unchecked to the types createIntent put
        // in.
        marks = (HashMap<Long, Integer>) extrasBundle.getSerializable("questions_marks");
        clickedIds = (HashMap<Long, List<Long>>) extrasBundle.getSerializable("questions_clicked_ids");

        viewPager = findViewById(R.id.questions_viewpager);
        // The adapter reads questions, marks and clickedIds on demand, so all three must be set
        // before it is attached.
        pagerAdapter = new QuestionPagerAdapter(this.getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        int viewPagerStartPosition = extrasBundle.getInt("view_pager_start_position");
        // The page-change listener is added only later, so this jump does not trigger
        // onPageSelected. The counter and flag colour are therefore set by hand below for the
        // start page.
        viewPager.setCurrentItem(viewPagerStartPosition);

        findViewById(R.id.exit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen the same way the back button does.
                QuestionsReviewActivity.super.onBackPressed();
            }
        });

        questionNumberTextView = findViewById(R.id.question_number_textview);
        progressBar = findViewById(R.id.questions_count_progressbar);
        // setProgressTintList exists from Lollipop on; older versions tint the progress drawable
        // with a colour filter instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) progressBar.setProgressTintList(ColorStateList.valueOf(AppHelper.getThemeAttrColor(this,R.attr.horizontalProgressBarColor)));
        else
            progressBar.getProgressDrawable().setColorFilter(AppHelper.getThemeAttrColor(this,R.attr.horizontalProgressBarColor), PorterDuff.Mode.SRC_IN);


        updateQuestionNumber(viewPagerStartPosition + 1);

        Button previousQuestionButton = findViewById(R.id.previous_question_button);
        // getCompoundDrawables returns four slots, with null for any side that has no drawable,
        // hence the check.
        for (Drawable drawable : previousQuestionButton.getCompoundDrawables())
            if (drawable != null) drawable.setColorFilter(AppHelper.getThemeAttrColor(this,R.attr.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
        previousQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.showPreviousPage();
            }
        });
        Button nextQuestionButton = findViewById(R.id.next_question_button);
        for (Drawable drawable : nextQuestionButton.getCompoundDrawables())
            if (drawable != null) drawable.setColorFilter(AppHelper.getThemeAttrColor(this,R.attr.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
        nextQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward only while another page exists. On the last page a toast is shown
                // instead.
                if (viewPager.getCurrentItem() + 1 < questions.size()) {
                    viewPager.showNextPage();
                }
                else Toast.makeText(QuestionsReviewActivity.this,"No more questions",Toast.LENGTH_SHORT).show();
            }
        });
        flagButton = findViewById(R.id.flag_button);

        updateFlagColor(viewPagerStartPosition);

        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the current question's flag in the database first, then in the model,
                // then on the flag button and the visible fragment, so all three match.
                int viewPagerCurrentPosition = viewPager.getCurrentItem();
                Question question = questions.get(viewPagerCurrentPosition);
                long questionId = question.getId();
                boolean flagged = !question.isLabelVisible();
                questionRepository.flagQuestion(questionId, flagged,true);
                question.setLabelVisible(flagged);

                updateFlagColor(viewPagerCurrentPosition);
                setCurrentFragmentFlagged(flagged);
            }
        });

        Button questionMarkButton = findViewById(R.id.question_mark_button);
        questionMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewPagerCurrentPosition = viewPager.getCurrentItem();
                // Does nothing if the current page's fragment is not in the adapter's cache.
                QuestionReviewFragment f = ((QuestionReviewFragment) pagerAdapter.getFragment(viewPagerCurrentPosition));
                if (f != null) f.highlightExplanation();
            }
        });


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page positions are 0-based and the counter is 1-based.
                updateQuestionNumber(position + 1);
                updateFlagColor(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // After recreation the saved flag stops the tutorial from being armed again once it was
        // skipped or completed.
        if (savedInstanceState != null)
            tutorialSkippedOrCompleted = savedInstanceState.getBoolean(TUTORIAL_SKIPPED_OR_COMPLETED);
        if (tutorialSkippedOrCompleted) return;

        boolean isTutorialOn = getIntent().getBooleanExtra("tutorial_mode",false);
        if (isTutorialOn) {
            // Waits for the next button to be laid out, so that views exist before the showcase
            // measures them. The guard below is needed because the listener fires on every layout
            // pass.
            nextQuestionButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (tutorialShown) return;
                    tutorialShown = true;
                    int viewPagerCurrentPosition = viewPager.getCurrentItem();
                    Fragment fragment = pagerAdapter.getFragment(viewPagerCurrentPosition);
                    // Relies on the current page's fragment already being created with its view.
                    // The post then defers the showcase until that card has been laid out.
                    CardView answerOptionsView  = fragment.getView().findViewById(R.id.question_cardview);
                    answerOptionsView.post(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout topPanel = findViewById(R.id.top_panel);
                            final FancyShowCaseView topPanelShowcase = new FancyShowCaseView.Builder(QuestionsReviewActivity.this)
                                .focusOn(topPanel)
                                .customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                                            @Override
                                            public void onViewInflate(final FancyShowCaseView fancyShowCaseView, View contentView) {
                                                TextView title = contentView.findViewById(R.id.fscv_title);
                                                title.setText("It's easy to review your answers! Let's go back to the Test Results now");
                                                Button skipButton = contentView.findViewById(R.id.fscv_skip_button);
                                                skipButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Skipping reports RESULT_CANCELED and clears the
                                                        // dismiss listener first, so that dismissing does
                                                        // not go on to set RESULT_OK and finish. The screen
                                                        // stays open.
                                                        QuestionsReviewActivity.this.setResult(Activity.RESULT_CANCELED);
                                                        fancyShowCaseView.setDismissListener(null);
                                                        fancyShowCaseView.dismiss();
                                                        tutorialSkippedOrCompleted = true;
                                                    }
                                                });
                                            }
                                        })

                                    .dismissListener(new FancyShowCaseListener() {
                                        @Override
                                        public void onSkipped(String id) {
                                        }

                                        @Override
                                        public void onDismiss(String id) {
                                            // Any dismissal other than skip returns RESULT_OK to
                                            // the caller and closes the screen.
                                            QuestionsReviewActivity.this.setResult(Activity.RESULT_OK);
                                            QuestionsReviewActivity.this.finish();
                                        }
                                    })

                                .focusGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                                .disableOutsideTouch()
                                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                .build();
                            topPanelShowcase.show();

                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Whole seconds only, because integer division truncates: 90 500 ms adds 90.
        long timeSpent = (System.currentTimeMillis() - lastResumeTime) / 1000;
        long oldTotalTimeInApp = preferences.getLong("overall_time_in_app", 0);
        long newTotalTimeInApp = oldTotalTimeInApp + timeSpent;
        preferences.edit().putLong("overall_time_in_app", newTotalTimeInApp).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the start of the stretch that onPause measures.
        lastResumeTime = System.currentTimeMillis();
        String firebaseReviewString = getIntent().getStringExtra("firebase_review_string");
        // Each resume reports the screen name the caller supplied in the intent.
        if (analyticsEnabled) firebaseAnalytics.setCurrentScreen(this, firebaseReviewString, getClass().getSimpleName());
        AppHelper.logMessage(this,firebaseReviewString);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the tutorial flag is saved. Questions and maps are rebuilt from the intent in
        // onCreate.
        outState.putBoolean(TUTORIAL_SKIPPED_OR_COMPLETED, tutorialSkippedOrCompleted);
    }

    /**
     * Builds review fragments from the activity's lists and keeps a position-to-fragment cache, so
     * the buttons can reach the live page.
     */
    private class QuestionPagerAdapter extends FragmentStatePagerAdapter {
        private HashMap<Integer, Fragment> fragmentCache = new HashMap<>();

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is dropped before the page is destroyed, so getFragment returns null for
            // pages that no longer exist.
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Fragment getItem(int position) {
            Question question = questions.get(position);
            // mark and clickedAnswerIds may be null when the maps have no entry for this question
            // id.
            Integer mark = marks.get(question.getId());
            List<Long> clickedAnswerIds = clickedIds.get(question.getId());
            QuestionReviewFragment fragment = QuestionReviewFragment.newInstance(question, mark, clickedAnswerIds);
            fragmentCache.put(position, fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A restored page comes back without getItem, so it is recorded here as well.
            Object fragment = super.instantiateItem(container, position);
            fragmentCache.put(position, (Fragment) fragment);
            return fragment;
        }

        /**
         * Returns null for positions that are not currently instantiated.
         */
        public Fragment getFragment(int position) {
            return fragmentCache.get(position);
        }
    }

}

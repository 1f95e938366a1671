/*
 * Runs a quiz over the questions of the case studies passed in by intent, with one question per
 * ViewPager page. onCreate builds an SQL IN filter and a CASE ordering from each case study's
 * accepted ids. It loads the matching questions from TestDatabase and swaps in the case-study
 * wording and the stored mark. The overridden listener callbacks fill the marks and clickedIds
 * maps, which survive recreation through the saved instance state. Leaving through the exit or
 * results dialogs calls saveProgress to log the session. The results path also hands the same
 * filter, ordering and maps to ResultsActivity, and optional text-to-speech reads each page aloud
 * once it has initialised.
 */
package com.lanrizo.theorytest.case_studies;

import settings.SelectionListener;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.CustomViewPager;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import casestudies.CaseStudy;
import casestudies.CaseStudyAnswer;

import app.database.TestDatabase;

import review.Answer;
import review.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CaseStudiesQuestionsActivity extends AppCompatActivity implements QuestionFragment.AnswerListener, SelectionListener, TextToSpeech.OnInitListener {

  /**
   * Created only when analytics are enabled, so it stays null otherwise; onResume checks the same
   * flag before using it.
   */
  private FirebaseAnalytics analytics;
  private boolean analyticsEnabled;
  private SharedPreferences prefs;
  /**
   * Set in onResume and read in onPause to measure how long the screen was in front.
   */
  private long startTime;

  private CustomViewPager viewPager;
  private QuestionPagerAdapter pagerAdapter;
  private TextView questionNumberText;
  private ProgressBar progressBar;

  private TestDatabase store;
  private List<Question> questions;
  /**
   * Maps question id to the status reported for it, where 0 means unanswered. saveProgress counts
   * positive values as correct and any non-zero value as answered.
   */
  private HashMap<Long, Integer> marks;
  /**
   * Maps question id to the ids of the answers clicked on that question; each report replaces the
   * earlier list.
   */
  private HashMap<Long, List<Long>> clickedIds;
  /**
   * On a fresh start this holds, with the value 0, the id of each question whose stored mark was
   * 0.
   */
  private HashMap<Long, Integer> shownFirstTime;
  /**
   * The SQL selection and ordering are built once in onCreate and reused by openResults.
   */
  private String acceptedIdsWhere;
  private String answerOrderSql;
  private ArrayList<CaseStudy> selectedCaseStudies = new ArrayList<>();
  private SharedPreferences caseStudyPrefs;
  /**
   * The numeric id is ignored; the mark is keyed by the accepted id instead.
   */
  @Override public void saveScore(long id, String acceptedId, int score) {
    // The accepted id is used as the answer id.
    saveCaseStudyMark(acceptedId, score);
  }
  public void saveCaseStudyMark(String answerId, int score) {
    // The key is the answer id plus a fixed suffix, for example "42" becomes "42CaseStudy". This
    // is the same key format that getCaseStudyMark reads.
    String key = answerId + "CaseStudy";
    store.saveQuestionAttempts(key, score);
  }
  public static int getCaseStudyMark(SharedPreferences prefs, String answerId) {
    String key = answerId + "CaseStudy";
    // Returns 0 when no mark has been stored under the key.
    return prefs.getInt(key, 0);
  }
  @Override public void saveAnswerStatus(long id, String acceptedId, int status) {
    // Overwrites any earlier status for the same question.
    marks.put(id, status);
  }
  @Override public void saveClickedAnswers(long id, String acceptedId, List<Answer> clicked) {
    List<Long> ids = new ArrayList<Long>();
    for (Answer answer : clicked) {
      ids.add(answer.getId());
    }
    clickedIds.put(id, ids);
  }
  @Override public void onSelected(String category) {}
  @Override public void refreshQuestion(long id, String acceptedId) {}

  /**
   * Maps each accepted id to the case study that owns it. If two case studies list the same id,
   * the one put last wins.
   */
  private HashMap<String, CaseStudy> caseStudyByAnswerId = new HashMap<>();
  /**
   * Holds the case study whose scenario was last shown. It is null until the first one is shown,
   * which makes the first showScenarioIfChanged call always open the dialog.
   */
  private CaseStudy currentCaseStudy = null;

  /**
   * Starts true, and while it is true the navigation handlers skip commitCurrentAnswer.
   */
  private boolean answerCommitted = true;

  public static Intent createIntent(Context context, ArrayList<CaseStudy> selectedCaseStudies) {
    Intent intent = new Intent(context, CaseStudiesQuestionsActivity.class);
    // This is the only extra that onCreate reads.
    intent.putParcelableArrayListExtra("selected_case_studies", selectedCaseStudies);
    return intent;
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
    analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
    if (analyticsEnabled) {
      analytics = FirebaseAnalytics.getInstance(this);
    }
    // The theme has to be chosen before setContentView inflates the layout.
    if (AppHelper.isNightModeOn(this)) {
      setTheme(R.style.DarkTheme);
    } else {
      setTheme(AppHelper.getThemeStyleRes(this));
    }
    setContentView(R.layout.activity_case_studies_questions);


    prefs.edit().putBoolean("test_was_opened", true).apply();
    // The launch counter grows only on a fresh start, not when the activity is recreated after a
    // configuration change.
    if (savedInstanceState == null) {
      int timesTestLaunched = prefs.getInt("test_launches_count", 0);
      timesTestLaunched++;
      prefs.edit().putInt("test_launches_count", timesTestLaunched).apply();
    }

    boolean arePrimaryCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);
    caseStudyPrefs = getSharedPreferences("prefs_case_studies", MODE_PRIVATE);
    store = new TestDatabase(this, arePrimaryCategoriesChosen);

    Bundle extras = getIntent().getExtras();
    selectedCaseStudies = extras.getParcelableArrayList("selected_case_studies");
    // Selection of the case studies' questions, ordered as the case studies list them
    StringBuilder selectionBuilder = new StringBuilder();
    StringBuilder orderBuilder = new StringBuilder();
    selectionBuilder.append("accepted_id")
        .append(" IN (");
    orderBuilder.append("CASE ");
    int orderIterator = 0;
    for (CaseStudy caseStudy : selectedCaseStudies) {
      for (CaseStudyAnswer csa : caseStudy.getAnswers()) {
        String correctId = csa.getAcceptedId();
        caseStudyByAnswerId.put(correctId, caseStudy);
        selectionBuilder
            .append('\'')
            .append(correctId)
            .append("',");
        orderBuilder.append(" WHEN ")
            .append("accepted_id")
            .append(" LIKE ")
            .append('\'')
            .append(correctId)
            .append("' THEN ")
            .append(orderIterator);
        orderIterator++;
      }
    }
    // Swaps the trailing comma left by the last id for the closing parenthesis.
    selectionBuilder.replace(selectionBuilder.length() - 1, selectionBuilder.length(), ")");
    orderBuilder.append(" END ASC");
    acceptedIdsWhere = selectionBuilder.toString();
    answerOrderSql = orderBuilder.toString();
    questions = store.queryQuestions(acceptedIdsWhere, null, answerOrderSql, null);
    for (Question q : questions) {
      // Each loaded question matched one of the ids put into caseStudyByAnswerId, so the lookup
      // finds its case study. Its text is then replaced by that case study's wording for the
      // answer.
      q.setContent(caseStudyByAnswerId.get(q.getAcceptedId()).findByAcceptedId(q.getAcceptedId()).getContent());
      // The position field carries the stored case-study mark, which is 0 when none exists; the
      // fresh-start branch below reads it.
      q.setPosition(getCaseStudyMark(caseStudyPrefs, q.getAcceptedId()));
    }
    // A fresh start marks every question 0. A recreation restores all three maps as
    // onSaveInstanceState wrote them.
    if (savedInstanceState == null) {
      marks = new HashMap<>();
      for (Question q : questions) {
        marks.put(q.getId(), 0);
      }
      clickedIds = new HashMap<>();
      shownFirstTime = new HashMap<>();
      for (Question q : questions) {
        if (q.getPosition() == 0) {
          shownFirstTime.put(q.getId(), 0);
        }
      }
    } else {
      marks = (HashMap<Long, Integer>) savedInstanceState.getSerializable("questions_marks");
      clickedIds = (HashMap<Long, List<Long>>) savedInstanceState.getSerializable("questions_clicked_ids");
      shownFirstTime = (HashMap<Long, Integer>) savedInstanceState.getSerializable("questions_shown_first_time");
    }

    viewPager = findViewById(R.id.questions_viewpager);
    pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(pagerAdapter);

    questionNumberText = findViewById(R.id.question_number_textview);
    progressBar = findViewById(R.id.questions_count_progressbar);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      progressBar.setProgressTintList(ColorStateList.valueOf(AppHelper.getThemeAttrColor(this, R.attr.horizontalProgressBarColor)));
    } else {
      progressBar.getProgressDrawable().setColorFilter(AppHelper.getThemeAttrColor(this, R.attr.horizontalProgressBarColor), PorterDuff.Mode.SRC_IN);
    }
    // This guard is needed because showQuestionNumber divides by the question count and
    // showScenarioIfChanged reads index 0.
    if (!questions.isEmpty()) {
      showQuestionNumber(1);
      showScenarioIfChanged(0);
    }

    Button exitButton = findViewById(R.id.exit_button);
    exitButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });

    Button resultsButton = findViewById(R.id.results_button);
    resultsButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Unlike the dialog paths, this button saves and opens the results without asking for
        // confirmation.
        saveProgress();
        openResults();
      }
    });

    // Declared final because the page-change listener below enables and disables it.
    final Button previousQuestionButton = findViewById(R.id.previous_question_button);
    for (Drawable drawable : previousQuestionButton.getCompoundDrawables()) {
      if (drawable != null) {
        drawable.setColorFilter(AppHelper.getThemeAttrColor(this, R.attr.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
      }
    }
    previousQuestionButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (!answerCommitted) commitCurrentAnswer();
        viewPager.showPreviousPage();
      }
    });

    Button nextQuestionButton = findViewById(R.id.next_question_button);
    for (Drawable drawable : nextQuestionButton.getCompoundDrawables()) {
      if (drawable != null) {
        drawable.setColorFilter(AppHelper.getThemeAttrColor(this, R.attr.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
      }
    }
    nextQuestionButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // On the last page the button asks to show the results instead of moving on.
        if (viewPager.getCurrentItem() + 1 < questions.size()) {
          if (!answerCommitted) commitCurrentAnswer();
          viewPager.showNextPage();
        } else {
          createResultsDialog().show();
        }
      }
    });

    Button scenarioButton = findViewById(R.id.scenario_button);
    scenarioButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Reopens the scenario of the current question's case study, even if it was already shown.
        int currentIndex = viewPager.getCurrentItem();
        String correctId = questions.get(currentIndex).getAcceptedId();
        CaseStudy caseStudy = caseStudyByAnswerId.get(correctId);
        Dialog dialog = createScenarioDialog(caseStudy.getScenario());
        dialog.show();
      }
    });

    Button questionMarkButton = findViewById(R.id.question_mark_button);
    questionMarkButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        int currentIndex = viewPager.getCurrentItem();
        QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragmentAt(currentIndex);
        // The fragment is null when the current page is not held in the adapter's map.
        if (fragment != null) fragment.finishQuestion();
      }
    });

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
        switch (state) {
          case ViewPager.SCROLL_STATE_DRAGGING:
            // Starting a swipe commits the answer on the page being left, just as the buttons do.
            if (!answerCommitted) commitCurrentAnswer();
            break;
        }
      }
      @Override
      public void onPageSelected(int position) {
        showQuestionNumber(position + 1);
        if (position == 0) {
          previousQuestionButton.setEnabled(false);
        } else previousQuestionButton.setEnabled(true);
        // The scenario dialog opens only when the new page belongs to a different case study than
        // the last one shown.
        showScenarioIfChanged(position);
        if (voiceOverEnabled) speakQuestion(position);
      }
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    });

    voiceOverEnabled = prefs.getBoolean("voice_over_enabled", false);
    if (voiceOverEnabled) {
      // The activity is its own init listener, so speech starts from onInit.
      textToSpeech = new TextToSpeech(this, this);
    }
  }
  private boolean voiceOverEnabled;
  private TextToSpeech textToSpeech;
  protected void onDestroy() {
    if (textToSpeech != null) {
      // Stopping and shutting down releases the speech engine, which is needed before the activity
      // goes away.
      textToSpeech.stop();
      textToSpeech.shutdown();
    }
    super.onDestroy();
  }

  /**
   * Becomes true only after the engine has initialised and accepted the language; until then speak
   * does nothing, so earlier requests are dropped.
   */
  private boolean speakingEnabled = false;
  @Override public void onInit(int status) {
    if (status == TextToSpeech.SUCCESS) {
      float speechRate = prefs.getFloat("chosen_speech_rate", 1.0f);
      textToSpeech.setSpeechRate(speechRate);
      String chosenAccent = prefs.getString("chosen_accent", "GB");
      String language = "en";
      // With the default accent this builds the en_GB locale.
      Locale locale = new Locale(language, chosenAccent);
      int result = textToSpeech.setLanguage(locale);
      if (result == TextToSpeech.LANG_MISSING_DATA
          || result == TextToSpeech.LANG_NOT_SUPPORTED) {
        Toast.makeText(this, "Voice Over: dialect problems", Toast.LENGTH_SHORT).show();
      } else {
        // Reads the page that is current at this moment, because initialisation finishes after
        // onCreate.
        startSpeech();
      }
    } else {
      Toast.makeText(this, "Voice Over: could not initialize", Toast.LENGTH_SHORT).show();
    }
  }
  private void startSpeech() {
    speakingEnabled = true;
    speakQuestion(viewPager.getCurrentItem());
  }

  private long appTime;
  private long testTime;

  protected void onPause() {
    super.onPause();
    // Whole seconds since onResume; for example, 65,400 ms adds 65 to both the app and the test
    // totals.
    long timePassed = (System.currentTimeMillis() - startTime) / 1000L;
    long overallTimeInApp = prefs.getLong("overall_time_in_app", 0);
    appTime = overallTimeInApp + timePassed;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("overall_time_in_app", appTime);
    long overallTimeInTests = prefs.getLong("overall_time_in_tests", 0);
    testTime = overallTimeInTests + timePassed;
    editor.putLong("overall_time_in_tests", testTime);
    editor.apply();

    // Speaking an empty string with QUEUE_FLUSH cuts off whatever is being read when the screen
    // leaves the foreground.
    if (voiceOverEnabled) speak("");
  }
  protected void onResume() {
    super.onResume();
    startTime = System.currentTimeMillis();
    if (analyticsEnabled) {
      analytics.setCurrentScreen(
          this,
          "Test (Case Study)",
          CaseStudiesQuestionsActivity.class.getSimpleName());
    }
    AppHelper.logMessage(this, "Test (Case Study)");
  }

  /**
   * Only the three answer maps are saved, because onCreate reloads the questions from the database
   * every time.
   */
  protected void onSaveInstanceState(Bundle instanceState) {
    super.onSaveInstanceState(instanceState);
    instanceState.putSerializable("questions_marks", marks);
    instanceState.putSerializable("questions_clicked_ids", clickedIds);
    instanceState.putSerializable("questions_shown_first_time", shownFirstTime);
  }

  public class QuestionPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds only positions instantiated and not since passed to destroyItem. getFragmentAt returns
     * null for every other position.
     */
    private HashMap<Integer, Fragment> fragments = new HashMap<>();

    public QuestionPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // The position is dropped from the map before the superclass destroys the page, so
      // getFragmentAt no longer returns it.
      fragments.remove(position);
      super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
      // The page count follows the loaded question list, so the adapter must not be set before
      // questions is assigned.
      return questions.size();
    }

    @Override
    public Fragment getItem(int position) {
      Question question = questions.get(position);
      Fragment fragment = QuestionFragment.newInstance(question, true);
      fragments.put(position, fragment);
      return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // A restored page comes back without getItem, so it is recorded here as well.
      Object fragment = super.instantiateItem(container, position);
      fragments.put(position, (Fragment) fragment);
      return fragment;
    }

    public Fragment getFragmentAt(int position) {
      return fragments.get(position);
    }
  }

  private void speakQuestion(int currentItem) {
    StringBuilder sb = new StringBuilder();
    Question question = questions.get(currentItem);
    String questionContent = question.getContent();
    sb.append(questionContent).append('\n');
    List<Answer> answers = question.getAnswers();
    // Counts the correct answers to say how many to pick; for example, two correct answers give
    // "Choose 2 answers."
    int noOfChoices = 0;
    for (Answer answer : answers) {
      boolean isCorrect = answer.isCorrect();
      if (isCorrect) {
        noOfChoices++;
      }
    }
    if (noOfChoices == 1) sb.append("Choose 1 answer.\n");
    else sb.append("Choose ").append(noOfChoices).append(" answers.\n");
    for (int i = 0; i < answers.size(); i++) {
      Answer answer = answers.get(i);
      String answerContent = answer.getText();
      // Answers with empty text are skipped, but the numbering still uses the list index. If the
      // second answer is empty, the third is still read as "Answer 3".
      if (!TextUtils.isEmpty(answerContent)) {
        sb.append("Answer ").append(String.valueOf(i + 1)).append('.')
            .append(answerContent).append('.');
      }
    }
    String toSpeak = sb.toString();
    speak(toSpeak);
  }
  private void speak(String toSpeak) {
    if (speakingEnabled) {
      textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
    }
  }
  private void showQuestionNumber(int number) {
    int total = pagerAdapter.getCount();
    String questionNumberText = String.format(getString(R.string.question_number), number, total);
    this.questionNumberText.setText(questionNumberText);
    // Progress is a whole percentage: question 3 of 8 gives 300/8 = 37.5, which is truncated to
    // 37.
    progressBar.setProgress((int) (number * 100f / total));
  }
  private void showScenarioIfChanged(int position) {
    Question question = questions.get(position);
    String correctId = question.getAcceptedId();
    CaseStudy caseStudy = caseStudyByAnswerId.get(correctId);
    // Uses CaseStudy.equals to decide whether the case study has changed.
    if (currentCaseStudy == null || !currentCaseStudy.equals(caseStudy)) {
      Dialog dialog = createScenarioDialog(caseStudy.getScenario());
      dialog.show();
      currentCaseStudy = caseStudy;
    }
  }
  private void commitCurrentAnswer() {
    int currentIndex = viewPager.getCurrentItem();
    QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragmentAt(currentIndex);
    // Lets the current page finish its pending answer before the user moves away from it.
    if (fragment != null) fragment.cancelRefresh();
  }
  private void saveProgress() {
    // Only answered questions are kept, each under the same "CaseStudy"-suffixed key that
    // saveCaseStudyMark uses.
    Map<String, Object> caseStudiesMarks = new HashMap<>();
    for (Question q : questions) {
      Integer score = marks.get(q.getId());
      if (score != null && score != 0) {
        caseStudiesMarks.put(q.getAcceptedId() + "CaseStudy", score.longValue());
      }
    }
    long date = AppHelper.getCurrentTimestampSince2001();
    int correct = 0;
    int answered = 0;
    // For example, marks {1: 1, 2: -1, 3: 0} give correct 1 and answered 2, so the percentage is
    // 50. A negative status counts as answered but not correct.
    for (Map.Entry<Long, Integer> entry : marks.entrySet()) {
      if (entry.getValue() > 0) {
        correct++;
      }
      if (entry.getValue() != 0) {
        answered++;
      }
    }
    float percentage = 0;
    if (answered != 0) {
      percentage = (correct / (float) answered) * 100;
    }
    // The per-answer marks are stored only when the log row was inserted with a positive id, and
    // they share its timestamp.
    long id = store.insertVehicleTestLog(date, 0, false, percentage, true);
    if (id > 0L) {
      store.saveAnswers(caseStudiesMarks, date);
    }
  }
  private AlertDialog createExitDialog() {
    final AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(R.string.on_exit_test_string)
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
          }
        })
        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            saveProgress();
            // Calls the superclass directly, because this class's onBackPressed would only open
            // the dialog again.
            CaseStudiesQuestionsActivity.super.onBackPressed();
          }
        })
        .create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(DialogInterface dialogInterface) {
        // The dialog buttons exist only once the dialog is shown, so they are coloured in the show
        // listener.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(AppHelper.getAccentColor(CaseStudiesQuestionsActivity.this));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppHelper.getAccentColor(CaseStudiesQuestionsActivity.this));
      }
    });
    return dialog;
  }
  private AlertDialog createResultsDialog() {
    final AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(R.string.results_request_string)
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
          }
        })
        .setPositiveButton("Show results", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            saveProgress();
            openResults();
          }
        })
        .create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(DialogInterface dialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(AppHelper.getAccentColor(CaseStudiesQuestionsActivity.this));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppHelper.getAccentColor(CaseStudiesQuestionsActivity.this));
      }
    });
    return dialog;
  }
  private AlertDialog createScenarioDialog(String scenario) {
    final AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Scenario")
        .setMessage(scenario)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
          }
        })
        .create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(DialogInterface dialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppHelper.getAccentColor(CaseStudiesQuestionsActivity.this));
      }
    });
    return dialog;
  }
  private void openResults() {
    startActivity(ResultsActivity.createCaseStudiesIntent(
        this,
        acceptedIdsWhere,
        answerOrderSql,
        marks,
        clickedIds,
        shownFirstTime,
        selectedCaseStudies,
        "Results (Case Study)",
        "Test (Case Study, Results)"
    ));
    // The activity finishes so that pressing back on the results screen does not return to this
    // test.
    finish();
  }

  @Override
  public void onBackPressed() {
    // Back always asks for confirmation first; the dialog's Exit button saves progress and then
    // leaves.
    createExitDialog().show();
  }
}

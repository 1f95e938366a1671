package com.lanrizo.theorytest.practice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanrizo.theorytest.questions.QuestionsActivity;

/**
 * The step between the topic list and the practice test: it applies the practice settings that
 * PracticeSettingsActivity writes and starts the test. The test's result goes to this step's caller.
 */
public class TestOptionsActivity extends Activity {

    public static Intent createIntent(Context context, long[] topicIds, boolean tutorialMode) {
        Intent intent = new Intent(context, TestOptionsActivity.class);
        intent.putExtra("selected_group_headers", topicIds);
        intent.putExtra("tutorial_mode", tutorialMode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("app_settings", MODE_PRIVATE);

        // The option values of TestDatabase.getQuestionsForTopics: 0 all, 1 unattempted, 2 wrong.
        // Ignoring questions answered correctly applies only when all questions are included.
        int typeOfQuestions = 0;
        int ignoreCorrectInRow = preferences.getInt("ignore_questions_answered_correctly", 2);
        String typesIncluded = preferences.getString("types_of_questions_included", "All");
        if ("Unattempted".equals(typesIncluded)) {
            typeOfQuestions = 1;
            ignoreCorrectInRow = -1;
        } else if ("Wrong".equals(typesIncluded)) {
            typeOfQuestions = 2;
            ignoreCorrectInRow = -1;
        }

        Intent intent = QuestionsActivity.createIntent(this,
                getIntent().getLongArrayExtra("selected_group_headers"), typeOfQuestions,
                preferences.getInt("number_of_questions", 20),
                getIntent().getBooleanExtra("tutorial_mode", false));
        intent.putExtra("ignore_questions_answered_correctly", ignoreCorrectInRow);
        intent.putExtra("use_intelligent_algorithm", preferences.getBoolean("use_intelligent_algorithm", true));
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }
}

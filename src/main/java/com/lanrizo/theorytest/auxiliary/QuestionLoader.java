package com.lanrizo.theorytest.auxiliary;

import java.util.ArrayList;
import java.util.List;

import app.database.TestDatabase;
import review.Question;

/**
 * Picks the personal trainer's questions across the unlocked topics, so no topics need choosing:
 * the ones last answered wrong (longest wrong streak first), then the ones never answered (in
 * random order), then the ones last answered right (shortest right streak first).
 */
public class QuestionLoader {

    public static List<Question> loadQuestions(TestDatabase database) {
        List<Question> answered = database.getIncorrectQuestions();
        List<Question> questions = new ArrayList<>();
        int firstRight = 0;
        // getIncorrectQuestions sorts by last_correct_attempts ascending, so the wrong ones
        // (negative values) come before the right ones.
        while (firstRight < answered.size() && answered.get(firstRight).getPosition() < 0) {
            questions.add(answered.get(firstRight++));
        }
        questions.addAll(database.getRandomQuestions());
        questions.addAll(answered.subList(firstRight, answered.size()));
        return questions;
    }
}

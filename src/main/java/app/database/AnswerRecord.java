/*
 * Holds one stored answer: the question's accepted id, a correctness value, and a time that
 * getTimestamp passes through AppHelper.fromSecondsSince2001 before returning it.
 */
package app.database;

import com.lanrizo.theorytest.auxiliary.AppHelper;

public class AnswerRecord {

    private final long id;
    private final String acceptedId;
    private final int answeredCorrectly;
    private final long date;

    public AnswerRecord(long id, String acceptedId, int answeredCorrectly, long date) {
        this.id = id;
        this.acceptedId = acceptedId;
        this.answeredCorrectly = answeredCorrectly;
        this.date = date;
    }

    public String getQuestionId() {
        return acceptedId;
    }

    /**
     * 1 when answered correctly, -1 otherwise.
     */
    public int getAnswer() {
        return answeredCorrectly;
    }

    /**
     * Returns the same field as getAnswer, so the score is 1 for a correct answer and -1
     * otherwise.
     */
    public int getScore() {
        return answeredCorrectly;
    }

    /**
     * Milliseconds since 1970.
     */
    public long getTimestamp() {
        return AppHelper.fromSecondsSince2001(date);
    }
}

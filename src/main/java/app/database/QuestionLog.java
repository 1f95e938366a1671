/*
 * Holds one logged set of answers: a date, a vehicle index and the answers map, all fixed at
 * construction.
 */
package app.database;

import java.util.Map;

public class QuestionLog {

    private final long date;
    private final int vehicleIndex;
    private final Map<String, Object> answers;

    public QuestionLog(long date, int vehicleIndex, Map<String, Object> answers) {
        this.date = date;
        this.vehicleIndex = vehicleIndex;
        this.answers = answers;
    }
}

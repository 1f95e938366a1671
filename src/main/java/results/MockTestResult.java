/*
 * Holds one mock test result: its id, date text, time spent, percent correct and an int primary
 * flag, all final and set once in the constructor.
 */
package results;

public class MockTestResult {

    private final long id;
    private final String date;
    private final int timeSpent;
    private final int percentCorrect;
    private final int isPrimary;

    public MockTestResult(long id, String date, int timeSpent, int percentCorrect, int isPrimary) {
        this.id = id;
        this.date = date;
        this.timeSpent = timeSpent;
        this.percentCorrect = percentCorrect;
        this.isPrimary = isPrimary;
    }
}

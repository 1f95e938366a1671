/*
 * Holds the flag state of one question, keyed by accepted id, together with its stored id and the
 * time of the last change, all as given to the constructor.
 */
package app.database;

public class FlaggedQuestion {

    private final long id;
    private final String acceptedId;
    private final boolean isFlagged;
    private final long date;

    public FlaggedQuestion(long id, String acceptedId, boolean isFlagged, long flaggedTime) {
        this.id = id;
        this.acceptedId = acceptedId;
        this.isFlagged = isFlagged;
        // The flaggedTime argument is kept as date and returned unchanged by getDate.
        this.date = flaggedTime;
    }

    public long getId() {
        return id;
    }

    public String getAcceptedId() {
        return acceptedId;
    }

    public boolean isFlagged() {
        return isFlagged;
    }

    /**
     * Seconds since 2001 of the last flag change.
     */
    public long getDate() {
        return date;
    }
}

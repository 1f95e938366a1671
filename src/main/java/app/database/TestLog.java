/*
 * Holds one finished test: its stored id, date, duration, whether it was a mock, its result and a
 * vehicle index, all fixed at construction and read through getters.
 */
package app.database;

public class TestLog {

    private final long id;
    private final long date;
    private final int duration;
    private final boolean isMock;
    private final float result;
    private final int vehicleIndex;

    public TestLog(long id, long date, int duration, boolean isMock, float result, int vehicleIndex) {
        this.id = id;
        this.date = date;
        this.duration = duration;
        this.isMock = isMock;
        this.result = result;
        this.vehicleIndex = vehicleIndex;
    }

    public long getId() {
        return id;
    }

    /**
     * Seconds since 2001.
     */
    public long getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isMock() {
        return isMock;
    }

    public float getResult() {
        return result;
    }

    public int getVehicleIndex() {
        return vehicleIndex;
    }
}

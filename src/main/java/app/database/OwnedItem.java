/*
 * Holds one owned item: its stored id, name, unique id and user id, all fixed when it is built.
 */
package app.database;

public class OwnedItem {

    private final long id;
    private final String name;
    private final String uniqueId;
    private final String userId;

    public OwnedItem(long id, String name, String uniqueId, String userId) {
        this.id = id;
        this.name = name;
        this.uniqueId = uniqueId;
        this.userId = userId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUniqueId() {
        return uniqueId;
    }
}

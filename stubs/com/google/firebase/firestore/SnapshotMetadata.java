// Stand-in for Cloud Firestore's SnapshotMetadata: true for the event of this process's own write.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    private final boolean hasPendingWrites;

    SnapshotMetadata(boolean hasPendingWrites) {
        this.hasPendingWrites = hasPendingWrites;
    }

    public boolean hasPendingWrites() {
        return hasPendingWrites;
    }
}

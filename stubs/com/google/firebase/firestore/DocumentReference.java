// Stand-in for Cloud Firestore's DocumentReference in the in-memory database.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/**
 * Reads, writes and watches one path of the in-memory database; set throws
 * IllegalArgumentException for anything but a map, where the library also stores plain objects.
 */
public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<Void> set(Object data) {
        return firestore.write(path, data, false);
    }

    public Task<Void> set(Object data, SetOptions options) {
        return firestore.write(path, data, options.merge);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.read(path, false));
    }

    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        return firestore.register(new FirebaseFirestore.Registration(firestore) {
            private Map<String, Object> last;

            @Override
            void update(boolean hasPendingWrites) {
                final DocumentSnapshot snapshot = firestore.read(path, hasPendingWrites);
                if (!first && (last == null ? snapshot.data == null : last.equals(snapshot.data))) return;
                first = false;
                last = snapshot.data;
                firestore.deliver(this, () -> listener.onEvent(snapshot, null));
            }
        });
    }
}

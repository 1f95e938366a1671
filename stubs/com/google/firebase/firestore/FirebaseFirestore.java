// Stand-in for Cloud Firestore: a working in-memory database for one process; nothing leaves the device.
// Writes under users/{uid} are allowed only to that signed-in user (PERMISSION_DENIED otherwise); the Cloud Functions
// stand-in writes as the back end, past that rule.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Document path -> stored fields, sorted so a collection lists its documents by id. */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    @SuppressWarnings("unchecked")
    Task<Void> write(String path, Object data, boolean merge) {
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("Only maps can be stored by this stand-in: " + data);
        }
        // the owner-only rule of users/{uid}: another (or no) signed-in user is refused
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (path.startsWith("users/") && (user == null || !path.startsWith("users/" + user.getUid() + "/"))) {
            return Tasks.forException(new FirebaseFirestoreException("PERMISSION_DENIED: " + path,
                    FirebaseFirestoreException.Code.PERMISSION_DENIED));
        }
        // a local write: listeners see it at once, marked as having pending writes
        store(path, (Map<String, Object>) Values.copy(data), merge, true);
        return Tasks.forResult(null);
    }

    /**
     * The back end's own write, for the Cloud Functions stand-in: past the security rules, merged into the document
     * (null fields delete it), and seen by listeners as coming from the server (no pending writes).
     */
    @SuppressWarnings("unchecked")
    public void writeOnServer(String path, Map<String, Object> fields) {
        store(path, fields == null ? null : (Map<String, Object>) Values.copy(fields), true, false);
    }

    @SuppressWarnings("unchecked")
    private synchronized void store(String path, Map<String, Object> fields, boolean merge, boolean hasPendingWrites) {
        Map<String, Object> existing = documents.get(path);
        if (fields == null) {
            documents.remove(path);
        } else {
            if (merge && existing != null) {
                Map<String, Object> merged = (Map<String, Object>) Values.copy(existing);
                Values.merge(merged, fields);
                fields = merged;
            }
            documents.put(path, fields);
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            registration.update(hasPendingWrites);
        }
    }

    synchronized DocumentSnapshot read(String path, boolean hasPendingWrites) {
        return new DocumentSnapshot(this, path, documents.get(path), hasPendingWrites);
    }

    /** Documents of the query's collection that pass all its filters, keyed by path. */
    synchronized Map<String, Map<String, Object>> run(Query query) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        String prefix = query.collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.tailMap(prefix).entrySet()) {
            String path = entry.getKey();
            if (!path.startsWith(prefix)) break;
            if (path.indexOf('/', prefix.length()) < 0 && query.matches(entry.getValue())) {
                result.put(path, entry.getValue());
            }
        }
        return result;
    }

    synchronized ListenerRegistration register(Registration registration) {
        registrations.add(registration);
        registration.update(false);
        return registration;
    }

    synchronized void unregister(Registration registration) {
        registrations.remove(registration);
    }

    /** Events reach listeners on the main thread, after the call that caused them. */
    void deliver(Registration registration, Runnable event) {
        mainHandler.post(() -> {
            if (!registration.removed) event.run();
        });
    }

    abstract static class Registration implements ListenerRegistration {
        final FirebaseFirestore firestore;
        volatile boolean removed;
        boolean first = true;

        Registration(FirebaseFirestore firestore) {
            this.firestore = firestore;
        }

        /** Called under the database lock after each change; sends an event when the result changed. */
        abstract void update(boolean hasPendingWrites);

        @Override
        public void remove() {
            removed = true;
            firestore.unregister(this);
        }
    }
}

// Stand-in for Cloud Firestore's Query: equality and at-most filters over one collection of the in-memory database.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Filters one collection of the in-memory database with equality and at-most filters only; each
 * where call returns a new query with a copy of the value appended, and a document lacking a
 * filtered field never matches.
 */
public class Query {
    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Object[]> filters;

    Query(FirebaseFirestore firestore, String collectionPath, List<Object[]> filters) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, "<=", value);
    }

    private Query where(String field, String operator, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, operator, Values.copy(value)});
        return new Query(firestore, collectionPath, more);
    }

    boolean matches(Map<String, Object> fields) {
        for (Object[] filter : filters) {
            if (!fields.containsKey((String) filter[0])) return false;
            Integer order = Values.compare(fields.get((String) filter[0]), filter[2]);
            if (order == null || ("==".equals(filter[1]) ? order != 0 : order > 0)) return false;
        }
        return true;
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : firestore.run(this).entrySet()) {
            documents.add(new DocumentSnapshot(firestore, entry.getKey(), entry.getValue(), false));
        }
        return Tasks.forResult(new QuerySnapshot(documents, new ArrayList<>(), false));
    }

    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        return firestore.register(new FirebaseFirestore.Registration(firestore) {
            private Map<String, Map<String, Object>> last = new LinkedHashMap<>();

            @Override
            void update(boolean hasPendingWrites) {
                Map<String, Map<String, Object>> now = firestore.run(Query.this);
                List<DocumentSnapshot> documents = new ArrayList<>();
                List<DocumentChange> changes = new ArrayList<>();
                for (Map.Entry<String, Map<String, Object>> entry : now.entrySet()) {
                    DocumentSnapshot document = new DocumentSnapshot(firestore, entry.getKey(), entry.getValue(), hasPendingWrites);
                    documents.add(document);
                    if (!last.containsKey(entry.getKey())) {
                        changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                    } else if (!last.get(entry.getKey()).equals(entry.getValue())) {
                        changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
                    }
                }
                for (Map.Entry<String, Map<String, Object>> entry : last.entrySet()) {
                    if (!now.containsKey(entry.getKey())) {
                        changes.add(new DocumentChange(DocumentChange.Type.REMOVED,
                                new DocumentSnapshot(firestore, entry.getKey(), entry.getValue(), hasPendingWrites)));
                    }
                }
                if (!first && changes.isEmpty()) return;
                first = false;
                last = now;
                final QuerySnapshot snapshot = new QuerySnapshot(documents, changes, hasPendingWrites);
                firestore.deliver(this, () -> listener.onEvent(snapshot, null));
            }
        });
    }
}

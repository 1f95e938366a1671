// Stand-in for Cloud Firestore's DocumentSnapshot: one document of the in-memory database at one moment.
package com.google.firebase.firestore;

import java.util.Map;

/**
 * Holds one in-memory document at one moment; a null data means no document, which exists, getData
 * and toObject check.
 */
public class DocumentSnapshot {
    private final FirebaseFirestore firestore;
    private final String path;
    final Map<String, Object> data;
    private final SnapshotMetadata metadata;

    DocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data, boolean hasPendingWrites) {
        this.firestore = firestore;
        this.path = path;
        this.data = data;
        this.metadata = new SnapshotMetadata(hasPendingWrites);
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return data != null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) Values.copy(data);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public DocumentReference getReference() {
        return new DocumentReference(firestore, path);
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Values.toBean(getData(), valueType);
    }
}

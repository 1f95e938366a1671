// Stand-in for Cloud Firestore's QuerySnapshot: the result of a query of the in-memory database and its changes.
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> documentChanges;
    private final SnapshotMetadata metadata;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> documentChanges, boolean hasPendingWrites) {
        this.documents = documents;
        this.documentChanges = documentChanges;
        this.metadata = new SnapshotMetadata(hasPendingWrites);
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    public List<DocumentChange> getDocumentChanges() {
        return documentChanges;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}

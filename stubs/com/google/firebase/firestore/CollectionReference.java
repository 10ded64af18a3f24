// Stand-in for com.google.firebase.firestore.CollectionReference: names a collection of the in-process store.
package com.google.firebase.firestore;

public class CollectionReference {
    private final FirebaseFirestore store;
    private final String id;

    CollectionReference(FirebaseFirestore store, String id) {
        this.store = store;
        this.id = id;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(store, id, documentPath);
    }
}

// Stands in for the Cloud Firestore SDK, which the registries don't serve: the one instance keeps
// the documents in memory, by collection and id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private final Map<String, Map<String, Object>> documents = new HashMap<>();

    public static FirebaseFirestore getInstance() { return INSTANCE; }

    public CollectionReference collection(String name) { return new CollectionReference(name); }

    public class CollectionReference {
        private final String name;

        CollectionReference(String name) { this.name = name; }

        public DocumentReference document(String id) { return new DocumentReference(name + "/" + id); }
    }

    public class DocumentReference {
        private final String path;

        DocumentReference(String path) { this.path = path; }

        public Task<DocumentSnapshot> get() {
            Map<String, Object> fields = documents.get(path);
            return Tasks.forResult(new DocumentSnapshot(fields == null ? null : new HashMap<>(fields)));
        }

        /** Merges the fields into the document, creating it; merge is the only option there is. */
        public Task<Void> set(Map<String, Object> data, SetOptions options) {
            documents.computeIfAbsent(path, p -> new HashMap<>()).putAll(data);
            return Tasks.forResult(null);
        }
    }
}

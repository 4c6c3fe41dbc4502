// Stands in for the Cloud Storage for Firebase SDK, which the registries don't serve: the one
// instance stores the uploaded files in a new temporary folder.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    private final File root = new File(System.getProperty("java.io.tmpdir"), "storage-" + System.nanoTime());

    public static FirebaseStorage getInstance() { return INSTANCE; }

    public StorageReference getReference() { return new StorageReference(root); }
}

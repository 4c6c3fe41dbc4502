// Stands in for the Cloud Firestore SDK, which the registries don't serve.
package com.google.firebase.firestore;

public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    public static SetOptions merge() { return MERGE; }
}

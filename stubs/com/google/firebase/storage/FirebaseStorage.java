// A small stand-in for Firebase Storage's FirebaseStorage, because Firebase is not served here.
// Stored objects are bytes by path ("profile_pictures/<name>") in memory.
package com.google.firebase.storage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    // Read by image loads on Glide's threads too.
    final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<>());

    public static FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}

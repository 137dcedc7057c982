// A small stand-in for Firebase Storage's StorageReference, because Firebase is not served here.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // As under the usual storage rules, only a signed-in user may write.
    public UploadTask putBytes(byte[] bytes) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return new UploadTask(Tasks.forException(new StorageException("User does not have permission to access this object.")));
        }
        storage.files.put(path, bytes.clone());
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes = storage.files.get(path);
        if (bytes == null) return Tasks.forException(new StorageException("Object does not exist at location."));
        if (bytes.length > maxDownloadSizeBytes) return Tasks.forException(new StorageException("The maximum allowed size was exceeded."));
        return Tasks.forResult(bytes.clone());
    }

    @Override
    public String toString() {
        // The bucket name is fixed, where Firebase uses the app's configured bucket.
        return "gs://app/" + path;
    }
}

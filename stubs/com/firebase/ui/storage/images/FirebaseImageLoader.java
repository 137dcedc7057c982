// A small stand-in for FirebaseUI's FirebaseImageLoader, because FirebaseUI is not served here:
// a Glide 3 loader that streams the bytes stored at a StorageReference (a missing object fails).
package com.firebase.ui.storage.images;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class FirebaseImageLoader implements StreamModelLoader<StorageReference> {
    @Override
    public DataFetcher<InputStream> getResourceFetcher(StorageReference reference, int width, int height) {
        return new DataFetcher<InputStream>() {
            // The stand-in's byte tasks are already finished, so this does not block.
            @Override
            public InputStream loadData(Priority priority) throws Exception {
                return new ByteArrayInputStream(reference.getBytes(Long.MAX_VALUE).getResult(StorageException.class));
            }

            @Override
            public void cleanup() {
            }

            @Override
            public String getId() {
                return reference.toString();
            }

            // Cancelling does nothing here because the bytes are read in one go, unlike
            // FirebaseUI's loader, which streams them through a download task it can cancel.
            @Override
            public void cancel() {
            }
        };
    }
}

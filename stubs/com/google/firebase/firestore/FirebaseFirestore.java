// A small stand-in for Firestore's FirebaseFirestore, because Firebase is not served here.
// Documents live in memory, keyed by path ("users/<uid>/talks/<id>"); the backend's data is seeded
// from /firestore-seed.json ({collection: {documentId: fields}}) when the instance is made.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.Supplier;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    final Map<String, Map<String, Object>> docs = new HashMap<>();
    // One per snapshot listener: posts an event when its document or query result has changed.
    private final List<Runnable> watches = new ArrayList<>();
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    @SuppressWarnings("unchecked")
    private FirebaseFirestore() {
        try (InputStream in = FirebaseFirestore.class.getResourceAsStream("/firestore-seed.json")) {
            JSONObject seed = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (Iterator<String> c = seed.keys(); c.hasNext(); ) {
                String collection = c.next();
                JSONObject documents = seed.getJSONObject(collection);
                for (Iterator<String> d = documents.keys(); d.hasNext(); ) {
                    String id = d.next();
                    docs.put(collection + "/" + id, (Map<String, Object>) normalize(documents.get(id)));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("firestore-seed.json", e);
        }
    }

    public static FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    /**
     * The settings are only kept and change nothing here; Firestore throws IllegalStateException
     * when settings are set after the instance has been used.
     */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    Task<Void> write(String path, Map<String, Object> data) {
        if (data == null) docs.remove(path);
        else docs.put(path, data);
        for (Runnable watch : new ArrayList<>(watches)) watch.run();
        // The task is already finished, while Firestore's write task completes only when the
        // backend confirms the write.
        return Tasks.forResult(null);
    }

    // [watch] makes the event for the latest change, or null when its listener saw no change. Events are
    // posted; a removed listener gets none, not even one already posted.
    ListenerRegistration watch(Supplier<Runnable> watch) {
        boolean[] removed = {false};
        Runnable live = () -> {
            Runnable event = watch.get();
            if (event != null) post(() -> { if (!removed[0]) event.run(); });
        };
        watches.add(live);
        live.run();
        return () -> { removed[0] = true; watches.remove(live); };
    }

    static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    static String autoId() {
        // Twenty lowercase hex characters, where Firestore's generated ids use upper and lower
        // case letters and digits.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    // Stored and returned as the SDK gives them back: whole numbers as Long, others as Double,
    // timestamps as Date, maps as HashMap, lists as ArrayList (always fresh copies).
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Timestamp) return ((Timestamp) value).toDate();
        // Any FieldValue is stored as the device's current time, while a Firestore server
        // timestamp takes the backend's time.
        if (value instanceof FieldValue) return new java.util.Date();
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> k = ((JSONObject) value).keys(); k.hasNext(); ) {
                String key = k.next();
                map.put(key, normalize(((JSONObject) value).opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(normalize(((JSONArray) value).opt(i)));
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(e.getKey().toString(), normalize(e.getValue()));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) list.add(normalize(item));
            return list;
        }
        return value;
    }
}

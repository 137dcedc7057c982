// A small stand-in for Firestore's Query, because Firebase is not served here. Filters and order
// follow Firestore's rules: a filtered or ordered field must be present, a range filter matches
// values of the same kind only, and ties (or no order) go by document id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

public class Query {
    public enum Direction {
        DESCENDING
    }

    final FirebaseFirestore db;
    final String path;
    private final Predicate<Map<String, Object>> filter;
    private final Comparator<DocumentSnapshot> order;

    Query(FirebaseFirestore db, String path) {
        this(db, path, data -> true, Comparator.comparing(DocumentSnapshot::getId));
    }

    private Query(FirebaseFirestore db, String path, Predicate<Map<String, Object>> filter, Comparator<DocumentSnapshot> order) {
        this.db = db;
        this.path = path;
        this.filter = filter;
        this.order = order;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, value, c -> c == 0);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, value, c -> c <= 0);
    }

    private Query where(String field, Object value, IntPredicate test) {
        Object v = FirebaseFirestore.normalize(value);
        return new Query(db, path, filter.and(data -> data.containsKey(field)
                && rank(data.get(field)) == rank(v) && test.test(compare(data.get(field), v))), order);
    }

    // Descending is the only direction asked for; ties then go by descending id, as in Firestore.
    public Query orderBy(String field, Direction direction) {
        Comparator<DocumentSnapshot> byField = (a, b) -> compare(a.get(field), b.get(field));
        // Firestore refuses a range filter on a field other than the first orderBy field; this
        // stub accepts any combination.
        return new Query(db, path, filter.and(data -> data.containsKey(field)), byField.thenComparing(order).reversed());
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> docs = run();
        return Tasks.forResult(new QuerySnapshot(docs, changes(new ArrayList<>(), docs)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        List<DocumentSnapshot> last = new ArrayList<>();
        boolean[] sent = {false};
        return db.watch(() -> {
            List<DocumentSnapshot> docs = run();
            List<DocumentChange> changes = changes(last, docs);
            if (sent[0] && changes.isEmpty()) return null;
            sent[0] = true;
            last.clear();
            last.addAll(docs);
            QuerySnapshot snapshot = new QuerySnapshot(docs, changes);
            // The error is always null here; Firestore can instead pass a
            // FirebaseFirestoreException with a null snapshot, for instance when a query needs an
            // index.
            return () -> listener.onEvent(snapshot, null);
        });
    }

    private List<DocumentSnapshot> run() {
        List<DocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : db.docs.entrySet()) {
            String p = e.getKey();
            if (p.startsWith(path + "/") && p.indexOf('/', path.length() + 1) < 0 && filter.test(e.getValue())) {
                docs.add(new DocumentSnapshot(p.substring(path.length() + 1), e.getValue()));
            }
        }
        docs.sort(order);
        return docs;
    }

    private static List<DocumentChange> changes(List<DocumentSnapshot> before, List<DocumentSnapshot> after) {
        List<DocumentChange> changes = new ArrayList<>();
        for (DocumentSnapshot d : after) {
            if (before.stream().noneMatch(b -> b.getId().equals(d.getId()) && Objects.equals(b.data, d.data))) changes.add(new DocumentChange(d));
        }
        for (DocumentSnapshot b : before) {
            if (after.stream().noneMatch(d -> d.getId().equals(b.getId()))) changes.add(new DocumentChange(b));
        }
        return changes;
    }

    // Firestore's order of kinds: null, booleans, numbers, dates, strings, then the rest.
    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof Date ? 3 : v instanceof String ? 4 : 5;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        int r = rank(a) - rank(b);
        if (r != 0 || a == null) return r;
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (rank(a) < 5) return ((Comparable<Object>) a).compareTo(b);
        return a.equals(b) ? 0 : 1;
    }
}

// Stand-in for Firebase Realtime Database (not served, and a server): a read-only view of the data
// at one location of the in-process tree. Java, so that Kotlin callers can say both value and
// getValue().
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object data;

    DataSnapshot(String key, Object data) {
        this.key = key;
        this.data = data;
    }

    public String getKey() { return key; }

    public boolean exists() { return data != null; }

    public DataSnapshot child(String path) {
        Object node = data;
        String last = key;
        for (String segment : DataTree.INSTANCE.split(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
            last = segment;
        }
        return new DataSnapshot(last, node);
    }

    public boolean hasChild(String path) { return child(path).exists(); }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (kotlin.Pair<String, Object> entry : DataTree.INSTANCE.entriesInOrder(data)) {
            children.add(new DataSnapshot(entry.getFirst(), entry.getSecond()));
        }
        return children;
    }

    public long getChildrenCount() { return ((List<?>) getChildren()).size(); }

    public Object getValue() { return DataTree.INSTANCE.plain(data); }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) { return (T) DataTree.INSTANCE.fromTree(data, type); }
}

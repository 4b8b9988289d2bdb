// Stand-in for Realm for Android (not served by Maven Central; it needs Android-only native code
// and a Gradle bytecode step): one in-memory store for the process, with the calls this app makes.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static Realm defaultInstance;

    private final Map<Class<?>, List<RealmObject>> objects = new HashMap<>();

    public static void init(Context context) {
        if (defaultInstance == null) defaultInstance = new Realm();
    }

    public static Realm getDefaultInstance() {
        if (defaultInstance == null) throw new IllegalStateException("Call Realm.init(Context) first");
        return defaultInstance;
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    /** Removes every stored object of the class. */
    public void delete(Class<? extends RealmObject> clazz) {
        objects.remove(clazz);
    }

    /** Stores the objects under their class. */
    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> items) {
        List<E> copied = new ArrayList<>();
        for (E item : items) {
            List<RealmObject> stored = objects.get(item.getClass());
            if (stored == null) objects.put(item.getClass(), stored = new ArrayList<>());
            stored.add(item);
            copied.add(item);
        }
        return copied;
    }
}

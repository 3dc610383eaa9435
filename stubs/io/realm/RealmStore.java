// Stand-in for Realm (see README: stubs/io/realm): the in-memory objects of one configuration,
// shared by every Realm instance opened on it.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    private final Map<Class<?>, List<RealmObject>> objects = new HashMap<>();
    private final List<WeakReference<Runnable>> listeners = new ArrayList<>();

    static synchronized RealmStore forConfiguration(RealmConfiguration configuration) {
        RealmStore store = STORES.get(configuration.name);
        if (store == null) {
            store = new RealmStore();
            STORES.put(configuration.name, store);
        }
        return store;
    }

    synchronized List<RealmObject> all(Class<?> clazz) {
        return new ArrayList<>(objects.computeIfAbsent(clazz, c -> new ArrayList<>()));
    }

    @SuppressWarnings("unchecked")
    synchronized <E> E insertOrUpdate(E object) {
        RealmObject source = (RealmObject) object;
        List<RealmObject> list = objects.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
        if (source.store == this && list.contains(source)) {
            return object;
        }
        Field key = primaryKey(object.getClass());
        if (key != null) {
            Object value = read(source, key);
            for (RealmObject stored : list) {
                if (Objects.equals(read(stored, key), value)) {
                    copyFields(source, stored);
                    return (E) stored;
                }
            }
        }
        // With no @PrimaryKey field, a fresh copy is appended on each call, unlike Realm, whose
        // copyToRealmOrUpdate throws IllegalArgumentException for such classes. No write
        // transaction is required here either.
        RealmObject managed = copy(source);
        managed.store = this;
        list.add(managed);
        return (E) managed;
    }

    synchronized void delete(RealmObject object) {
        List<RealmObject> list = objects.get(object.getClass());
        if (list != null) {
            list.remove(object);
        }
        object.store = null;
    }

    synchronized void deleteAll() {
        for (List<RealmObject> list : objects.values()) {
            for (RealmObject object : list) {
                object.store = null;
            }
        }
        objects.clear();
    }

    synchronized void addListener(Runnable listener) {
        listeners.add(new WeakReference<>(listener));
    }

    /** Tells every live listener on the main thread that the stored objects changed. */
    synchronized void notifyChanged() {
        Handler main = new Handler(Looper.getMainLooper());
        for (WeakReference<Runnable> reference : new ArrayList<>(listeners)) {
            Runnable listener = reference.get();
            if (listener == null) {
                listeners.remove(reference);
            } else {
                main.post(listener);
            }
        }
    }

    static <E> E detachedCopy(E object) {
        return (E) copy((RealmObject) object);
    }

    static Object read(Object object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                return read(object, field);
            }
        }
        throw new IllegalArgumentException("Invalid field name: " + fieldName);
    }

    private static Object read(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject copy(RealmObject source) {
        try {
            RealmObject target = source.getClass().getDeclaredConstructor().newInstance();
            copyFields(source, target);
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyFields(RealmObject source, RealmObject target) {
        try {
            for (Field field : fields(source.getClass())) {
                field.set(target, field.get(source));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /** The model's own fields, from the model class up to RealmObject. */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }
}

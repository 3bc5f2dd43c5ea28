package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Parse's cloud store, which the game's server is: an in-memory store of objects per
 * class. A save stores a copy of the values, as a server would, and answers on the main thread; like
 * a server, it refuses a value whose type differs from the one its column was created with.
 */
public class ParseObject {
    /** class name to object id to stored values */
    static final Map<String, Map<String, Map<String, Object>>> STORE = new HashMap<String, Map<String, Map<String, Object>>>();
    /** class name to column to the type its first value gave it */
    private static final Map<String, Map<String, Class<?>>> SCHEMA = new HashMap<String, Map<String, Class<?>>>();
    private static boolean sRefusesSaves;

    final String mClassName;
    String mObjectId;
    final Map<String, Object> mValues = new HashMap<String, Object>();

    public ParseObject(String className) {
        mClassName = className;
    }

    /** While set, the server refuses every save. */
    public static void setServerRefusesSaves(boolean refuses) {
        sRefusesSaves = refuses;
    }

    public void put(String key, Object value) {
        // This stub accepts a null key or value without complaint, while Parse's put throws
        // IllegalArgumentException for either.
        mValues.put(key, value);
    }

    public Object get(String key) {
        return mValues.get(key);
    }

    public String getString(String key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        Object value = mValues.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        final Map<String, Object> sent = copy(mValues);
        // In this stub the whole save runs on the main thread as a posted Handler task, whereas
        // Parse does the save on a background thread and calls back on the main thread.
        runOnMainThread(() -> {
            ParseException error = null;
            try {
                save(sent);
            } catch (ParseException e) {
                error = e;
            }
            if (callback != null) {
                callback.done(error);
            }
        });
    }

    void save(Map<String, Object> values) throws ParseException {
        if (sRefusesSaves) {
            throw new ParseException("The server refused the save");
        }
        Map<String, Class<?>> columns = SCHEMA.computeIfAbsent(mClassName, name -> new HashMap<String, Class<?>>());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Class<?> column = columns.get(entry.getKey());
            Class<?> type = typeOf(entry.getValue());
            if (column != null && type != null && column != type) {
                throw new ParseException("invalid type for key " + entry.getKey() + ", expected " + column.getSimpleName());
            }
        }
        values.forEach((key, value) -> columns.putIfAbsent(key, typeOf(value)));
        if (mObjectId == null) {
            // This stub makes the id on the client as a random UUID, while Parse gets a short
            // alphanumeric id from the server.
            mObjectId = UUID.randomUUID().toString();
        }
        STORE.computeIfAbsent(mClassName, name -> new LinkedHashMap<String, Map<String, Object>>()).put(mObjectId, copy(values));
    }

    /** A column's type as the server tells them apart: numbers, strings, objects, arrays and the rest. */
    private static Class<?> typeOf(Object value) {
        return value instanceof Number ? Number.class : value instanceof Map ? Map.class : value instanceof List ? List.class : value == null ? null : value.getClass();
    }

    /** A copy of the values in which maps and lists are copies too. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    static Map<String, Object> copy(Map<String, Object> values) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                value = new HashMap((Map) value);
            } else if (value instanceof List) {
                value = new ArrayList((List) value);
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }

    static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

package com.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Stand-in for Parse: a query on one class of the in-memory store of ParseObject. */
public class ParseQuery<T extends ParseObject> {
    private interface Constraint {
        boolean matches(Map<String, Object> values);
    }

    private final String mClassName;
    private final List<Constraint> mConstraints = new ArrayList<Constraint>();

    private ParseQuery(String className) {
        mClassName = className;
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
        return new ParseQuery<T>(className);
    }

    public ParseQuery<T> whereEqualTo(final String key, final Object value) {
        // This stub matches by Java equals, so a stored Long 3 does not match an Integer 3,
        // whereas Parse compares numbers by value.
        mConstraints.add(values -> value == null ? values.get(key) == null : value.equals(values.get(key)));
        return this;
    }

    /** Copies of the matching objects, in the order they were first saved. */
    @SuppressWarnings("unchecked")
    public List<T> find() throws ParseException {
        List<T> result = new ArrayList<T>();
        Map<String, Map<String, Object>> objects = ParseObject.STORE.getOrDefault(mClassName, Collections.<String, Map<String, Object>>emptyMap());
        // This stub returns every match, unlike Parse, which caps a query at 100 results unless a
        // limit is set.
        for (Map.Entry<String, Map<String, Object>> entry : objects.entrySet()) {
            if (matchesAll(entry.getValue())) {
                ParseObject object = new ParseObject(mClassName);
                object.mObjectId = entry.getKey();
                object.mValues.putAll(ParseObject.copy(entry.getValue()));
                result.add((T) object);
            }
        }
        return result;
    }

    private boolean matchesAll(Map<String, Object> values) {
        for (Constraint constraint : mConstraints) {
            if (!constraint.matches(values)) {
                return false;
            }
        }
        return true;
    }

    public void findInBackground(final FindCallback<T> callback) {
        ParseObject.runOnMainThread(() -> {
            try {
                callback.done(find(), null);
            } catch (ParseException e) {
                callback.done(null, e);
            }
        });
    }
}

package com.parse;

import java.util.List;

/** Stand-in for Parse: the answer to a query run in the background. */
public interface FindCallback<T extends ParseObject> {
    void done(List<T> objects, ParseException e);
}

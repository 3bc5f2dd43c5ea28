package com.parse;

/** Stand-in for Parse: the answer to a save run in the background; e is null on success. */
public interface SaveCallback {
    void done(ParseException e);
}

package com.parse;

/** Stand-in for Parse: the answer to a log-in; user is null when it failed. */
public interface LogInCallback {
    void done(ParseUser user, ParseException e);
}

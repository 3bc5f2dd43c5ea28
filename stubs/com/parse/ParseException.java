package com.parse;

/** Stand-in for Parse: a request that the server refused or that failed. */
public class ParseException extends Exception {
    /**
     * Only a message is kept in this stub, while Parse's ParseException also carries an error code
     * that getCode returns.
     */
    public ParseException(String message) {
        super(message);
    }
}

package com.facebook;

/** Stand-in for Facebook's sign-in: the states of a Session. */
public enum SessionState {
    /**
     * Facebook's SDK also has CREATED_TOKEN_LOADED, OPENING and OPENED_TOKEN_UPDATED; this stub
     * never enters them.
     */
    CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}

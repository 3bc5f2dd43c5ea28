package com.facebook;

/** Stand-in for a Facebook user as the Graph API answers one: id and first name. */
public class GraphUser {
    private final String mId;
    private final String mFirstName;

    public GraphUser(String id, String firstName) {
        mId = id;
        mFirstName = firstName;
    }

    public String getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }
}

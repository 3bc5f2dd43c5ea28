package com.parse;

import java.util.List;

/** Stand-in for Parse: the signed-in user, kept in the store's "_User" class by Facebook id. */
public class ParseUser extends ParseObject {
    private boolean mIsNew;

    private ParseUser() {
        super("_User");
    }

    /** True on the account's first log-in. */
    public boolean isNew() {
        return mIsNew;
    }

    static ParseUser logInWithFacebookId(String facebookId) throws ParseException {
        ParseUser user = new ParseUser();
        user.put("facebookId", facebookId);
        List<ParseObject> found = ParseQuery.getQuery("_User").whereEqualTo("facebookId", facebookId).find();
        user.mIsNew = found.isEmpty();
        if (user.mIsNew) {
            // In this stub the new user gets no session token, unlike a Parse log-in.
            user.save(user.mValues);
        } else {
            user.mObjectId = found.get(0).mObjectId;
        }
        return user;
    }
}

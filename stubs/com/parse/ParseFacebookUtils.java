package com.parse;

import android.app.Activity;

import com.facebook.GraphUser;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;

/**
 * Stand-in for Parse's Facebook log-in: opens the Facebook session stand-in with the given
 * permissions, asks it who signed in and logs that Facebook id's ParseUser in.
 */
public class ParseFacebookUtils {
    /** The app id is not checked here. */
    public static void initialize(String facebookAppId) {
    }

    public static Session getSession() {
        return Session.getActiveSession();
    }

    public static void logIn(List<String> permissions, Activity activity, final LogInCallback callback) {
        Session.openActiveSession(activity, true, permissions, new Session.StatusCallback() {
            public void call(Session session, SessionState state, Exception exception) {
                Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                    public void onCompleted(GraphUser user, Exception error) {
                        try {
                            if (user == null) {
                                throw new ParseException(error.getMessage());
                            }
                            // In this stub only the Facebook id picks the user, whereas Parse logs
                            // in with the session's access token as auth data.
                            callback.done(ParseUser.logInWithFacebookId(user.getId()), null);
                        } catch (ParseException e) {
                            callback.done(null, e);
                        }
                    }
                });
            }
        });
    }
}

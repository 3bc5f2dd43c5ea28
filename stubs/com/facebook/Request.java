package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for Facebook's Graph API requests: answers on the main thread from the account that
 * an open session signed in, or with an error when the session is not open.
 */
public class Request {
    public interface GraphUserCallback {
        /**
         * Facebook's SDK passes a Response as the second argument, not an Exception; this stub
         * hands over the error itself.
         */
        void onCompleted(GraphUser user, Exception error);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Exception error);
    }

    public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        final boolean open = session != null && session.isOpened();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(open ? session.mUser : null, open ? null : notOpen()));
    }

    public static void executeMyFriendsRequestAsync(final Session session, final GraphUserListCallback callback) {
        final boolean open = session != null && session.isOpened();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(open ? session.mFriends : null, open ? null : notOpen()));
    }

    private static Exception notOpen() {
        return new IllegalStateException("Session is not open");
    }
}

package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Facebook's sign-in session. There is no Facebook here: a log-in signs in only the
 * account a caller has set with setAccount (none by default, so log-in fails). A session keeps
 * the permissions it was granted; its token and permissions are cached in the app's preferences,
 * so the same account's session reopens without UI until the token is cleared.
 */
public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final List<String> mPermissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mPermissions = permissions;
        }
    }

    private static GraphUser sAccount;
    private static List<GraphUser> sFriends = Collections.emptyList();
    private static boolean sGrantsPublishPermissions;
    private static Session sActiveSession;

    final GraphUser mUser;
    final List<GraphUser> mFriends;
    private final SharedPreferences mCache;
    private final Set<String> mPermissions = new LinkedHashSet<String>();
    private SessionState mState = SessionState.CREATED;

    private Session(SharedPreferences cache) {
        mCache = cache;
        mUser = sAccount;
        mFriends = sFriends;
    }

    /** The account that signs in from now on, its friends, and whether it grants publish permissions. */
    public static void setAccount(GraphUser account, List<GraphUser> friends, boolean grantsPublishPermissions) {
        sAccount = account;
        sFriends = friends;
        sGrantsPublishPermissions = grantsPublishPermissions;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        return openActiveSession(activity, allowLoginUI, Collections.<String>emptyList(), callback);
    }

    /** Without login UI only the account's cached token opens the session; else null. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
        SharedPreferences cache = activity.getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
        boolean cached = sAccount != null && sAccount.getId().equals(cache.getString("token", null));
        if (sAccount == null || !(allowLoginUI || cached)) {
            callback.call(null, SessionState.CLOSED_LOGIN_FAILED, new IllegalStateException("Facebook log-in failed"));
            return null;
        }
        Session session = new Session(cache);
        if (cached) {
            session.mPermissions.addAll(cache.getStringSet("permissions", Collections.<String>emptySet()));
        }
        session.mPermissions.addAll(permissions);
        session.mState = SessionState.OPENED;
        session.saveToken();
        sActiveSession = session;
        // Facebook's SDK calls back later, once its login activity returns; this stub calls back
        // synchronously, before returning the session.
        callback.call(session, session.mState, null);
        return session;
    }

    private void saveToken() {
        mCache.edit().putString("token", mUser.getId()).putStringSet("permissions", new HashSet<String>(mPermissions)).commit();
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(mPermissions);
    }

    /** Granted only while open, and only if the account grants publish permissions. */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (isOpened() && sGrantsPublishPermissions) {
            mPermissions.addAll(request.mPermissions);
            saveToken();
        }
    }

    public void close() {
        mState = SessionState.CLOSED;
    }

    public void closeAndClearTokenInformation() {
        close();
        mCache.edit().clear().commit();
    }
}

/*
 * Keeps the signed-in user's id and first name and the friend list in static fields, filled by
 * asynchronous Graph requests. The getters read whatever the last completed request left, so
 * before then they return null or an empty list.
 */
package com.talriro.puppetpunch;

import com.facebook.GraphUser;
import com.facebook.Request;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in Facebook user and friends, fetched for ParseController.
 */
public class FacebookController {
	private static String userFbId;
	private static String userFirstName;
	private static List<GraphUser> friends = new ArrayList<GraphUser>();

	/**
	 * Fetches the signed-in user's id and first name, then reports "success", or the error.
	 */
	public static void FetchUserData(final OnFinishedListener listener)
	{
		Request.executeMeRequestAsync(Session.getActiveSession(), new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Exception error) {
				if (user != null) {
					userFbId = user.getId();
					userFirstName = user.getFirstName();
					listener.onFinish("success");
				} else {
					// String.valueOf turns a null message into "null", so the listener always gets
					// a non-null string.
					listener.onFinish(String.valueOf(error.getMessage()));
				}
			}
		});
	}

	public static String getUserStringFbId()
	{
		return userFbId;
	}

	public static String getUserFirstName()
	{
		return userFirstName;
	}

	public static void getFriendList(Session session)
	{
		Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() {
			@Override
			public void onCompleted(List<GraphUser> users, Exception error) {
				// A failed request keeps the previous list, which is empty at first.
				if (users != null) {
					friends = users;
				}
			}
		});
	}

	public static int getFriendLength()
	{
		return friends.size();
	}

	public static String getId(int index)
	{
		// index must be below getFriendLength(), or get throws.
		return friends.get(index).getId();
	}

	/**
	 * Implemented in native code.
	 */
	public native static void userDataFetchedcpp(int result);
}

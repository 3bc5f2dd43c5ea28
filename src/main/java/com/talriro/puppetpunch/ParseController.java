/*
 * Connects a native game layer to Facebook login and Parse cloud storage, keeping all state in
 * static fields. Login signs in through ParseFacebookUtils and records the outcome in loginState,
 * then saveUserDataToParse fetches Facebook user data and upserts a HandleRequest record (player
 * level) and a GameData record (the whole local dictionary in hash). A Sync_Count entry in hash is
 * compared with the server copy to detect divergence, which checkSettingsConflict reports through
 * parseConflict and conflictString. saveLocalPressed or SaveServerPressed then settles the
 * conflict. Friends' levels are cached in playerLevelMap by one query per friend.
 */
package com.talriro.puppetpunch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.facebook.Session;
import com.facebook.SessionState;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

@SuppressLint("NewApi") 
public class ParseController extends Cocos2dxActivity {
	/**
	 * Set by GameContext; both alert methods cast it to Activity, so it must hold an Activity and
	 * be set before any alert is shown.
	 */
	static Context _context;
	/**
	 * Stays 0 until a conflict check or a resolution writes DATA_CONFLICT or DATA_NOT_CONFLICT;
	 * the native side can reset it through setConflictVar.
	 */
	static int parseConflict = 0;
	static final int DATA_CONFLICT = 1;
	static final int DATA_NOT_CONFLICT = 2;
	/**
	 * Null until a Sync_Count mismatch is found; it is overwritten on each later mismatch and
	 * never cleared here.
	 */
	static String conflictString = null;
	/**
	 * Local key/value dictionary, uploaded whole as myDictionary; its Sync_Count entry must be a
	 * decimal integer string, and Player_Level is quoted in the conflict message.
	 */
	static HashMap<String, String> hash = new HashMap<String, String>();
	/**
	 * Friend Facebook id to player level, filled asynchronously by setPlayerLevel.
	 */
	public static HashMap <String, Integer> playerLevelMap = new HashMap<String, Integer>();
	private static int loginState = 0; // 0:Default, 1:Loginsuccessed, 2:Cancelled, 3:Logout, 4:Error
	static final int LOGINSTATE_LOGINSUCCESS = 1;
	static final int LOGINSTATE_CANCELLED = 2;
	static final int LOGINSTATE_LOGOUT = 3;
	static final int LOGINSTATE_ERROR = 4;
	private static boolean userGavePostPermission = false;
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * Counts makeHashMapToStore calls, including overwrites of an existing key, so it can exceed
	 * hash.size().
	 */
	public static int count=0;
	static int count1 = 0;

	
    public static void GameContext(Context context)
    {
    	_context = context;
    }
    public static void Login()
    {
        ParseFacebookUtils.initialize("YOUR_FACEBOOK_APP_ID");

        List<String> permissions = Arrays.asList("email", "public_profile", "user_friends");
        // The callback runs later, so loginState keeps its previous value until it fires; callers
        // poll getLoginState.
        ParseFacebookUtils.logIn(permissions, pabAndroid.getInstance(),new LogInCallback() {
           @Override
            public void done(ParseUser user, ParseException err) {
                // A null user is recorded as an error whatever err holds.
                if (user == null) {
                	loginState = LOGINSTATE_ERROR; // 4: Error
                } else if (user.isNew()) {
                	loginState = LOGINSTATE_LOGINSUCCESS; // 1:Loginsuccessed
                	saveUserDataToParse();
                	Session session = Session.getActiveSession();
                	if (session != null && session.isOpened()) {
                		if (!session.getPermissions().contains("publish_actions")) {
                			Session.NewPermissionsRequest newPermissionsRequest =
                					new Session.NewPermissionsRequest(pabAndroid.getInstance(), PERMISSIONS);
                			session.requestNewPublishPermissions(newPermissionsRequest);
                		}
                	}
                } else {
                	Session session = Session.getActiveSession();
                	if (session != null && session.isOpened()) {
                		if (!session.getPermissions().contains("publish_actions")) {
                			// Any failure of the permission request is swallowed, so the login
                			// state and save below still happen.
                			try {
	                			Session.NewPermissionsRequest newPermissionsRequest =
	                					new Session.NewPermissionsRequest(pabAndroid.getInstance(), PERMISSIONS);
	                			session.requestNewPublishPermissions(newPermissionsRequest);
                			} 
                			catch (Exception e) {
                				
                			}
                			
                		}
                	}
                	loginState = LOGINSTATE_LOGINSUCCESS; // 1:Loginsuccessed
                	saveUserDataToParse();
                }
            }
            });
        
    }
    
    public static int getLoginState()
    {
    	return loginState;
    }
    
    /**
     * Does nothing unless logged in with an open session.
     */
    public static void fetchFriendScore() {
    	if (loginState == LOGINSTATE_LOGINSUCCESS) {
    		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
    			FacebookController.getFriendList(Session.getActiveSession());
    		}

    	}
    }
    
    public static void makeHashMapToStore(String key, String value)
    {
    	count++;
    	hash.put(key,value);
    }
    
    /**
     * Uploads only after FetchUserData reports success, so the Facebook id and first name read
     * below are available.
     */
    public static void saveUserDataToParse()
    {
    	FacebookController.FetchUserData(new OnFinishedListener()
		{
			@Override
			public void onFinish(String response)
			{
				// Any other response drops the whole save without notice.
				if(response.contentEquals("success"))
				{
			   		// Runs its own query against HandleRequest, independent of the GameData query
			   		// below.
			   		saveUserToParse();
              		ParseQuery<ParseObject> query = ParseQuery.getQuery("GameData");
              		query.whereEqualTo("FacebookId",FacebookController.getUserStringFbId());
              		query.findInBackground(new FindCallback<ParseObject>() {
              		public void done(List<ParseObject> objects, ParseException e) {
              			if (e == null) { 
              				// First upload for this Facebook id; hash must already hold a numeric
              				// Sync_Count, since Integer.parseInt throws NumberFormatException on
              				// null or non-numeric text.
              				if (objects.size() == 0)
              				{
              					ParseObject gameScore = new ParseObject("GameData");
                              		gameScore.put("FacebookId", FacebookController.getUserStringFbId());
                              		gameScore.put("Name", FacebookController.getUserFirstName());
                              		gameScore.put("SyncCount", Integer.parseInt(hash.get("Sync_Count")));
                              		gameScore.put("myDictionary", hash);
                              		gameScore.saveInBackground();
              					}
              					else if(objects.size() >= 1)
              					{
              						ParseObject gameScore = objects.get(0);
              						@SuppressWarnings("unchecked")
									HashMap<String, String> retrievedHash = (HashMap<String, String>) gameScore.get("myDictionary");
              						int syncCount=0;
              						// Without a local Sync_Count nothing is written and no
              						// conflict is recorded.
              						if(hash.get("Sync_Count") != null)
              						{
              							syncCount = Integer.parseInt(hash.get("Sync_Count"));
              						
		              					// Equal counts mean the server holds what this device last
		              					// synced: local 3 and server 3 make local 4, and the
		              					// dictionary with 4 is saved.
		              					if(Integer.parseInt(retrievedHash.get("Sync_Count")) == syncCount)
		              					{
		              						hash.put("Sync_Count", String.valueOf(syncCount + 1));
		              						gameScore.put("myDictionary", hash);
		              						gameScore.put("Sync_Count", hash.get("Sync_Count"));
		              						// Captured so the save callback can restore the
		              						// pre-increment value if the upload fails.
		              						final int temp = syncCount;
		              						gameScore.saveInBackground(new SaveCallback(){
					              			 
					            	              public void done(ParseException e) {
					            	                if (e == null) {
					            	                	
					            	                }
					            	                	else{
					            	                		// Roll back the local sync count if the save failed
					            	                		hash.put("Sync_Count", String.valueOf(temp));
			              						}
					            	                	}		              						});
		              					}
				              				else if(Integer.parseInt(retrievedHash.get("Sync_Count")) != syncCount)
	              							conflictString = "Local Player Rank is " +hash.get("Player_Level") + " and Server Player Rank is " + retrievedHash.get("Player_Level") + ". Which one do you want to keep?";
       	              					}
              					}
              				} else {
              					e.printStackTrace();
              				}
              		  }});
              		
				}
			}
		});
    }
    
    /**
     * Notifies native code that user data arrived, then compares local and server Sync_Count to
     * set parseConflict.
     */
    public static void checkSettingsConflict()
    {
    	FacebookController.FetchUserData(new OnFinishedListener()
		{
			@Override
			public void onFinish(String response)
			{
				if(response.contentEquals("success"))
				{
				FacebookController.userDataFetchedcpp(0);
              		ParseQuery<ParseObject> query = ParseQuery.getQuery("GameData");
              		query.whereEqualTo("FacebookId",FacebookController.getUserStringFbId());
              		query.findInBackground(new FindCallback<ParseObject>() {
              		public void done(List<ParseObject> objects, ParseException e) {
              			// With no GameData record or a query error, native code is notified again
              			// and parseConflict keeps its old value.
              			if (e == null && objects.size()!=0) { 
              				
              				ParseObject gameScore = objects.get(0);
              				@SuppressWarnings("unchecked")
              				HashMap<String, String> retrievedHash = (HashMap<String, String>) gameScore.get("myDictionary");
              				int syncCount = 0;
              				if(hash.get("Sync_Count") != null)
          						syncCount = Integer.parseInt(hash.get("Sync_Count"));
              				// Local 5 and server 5 give DATA_NOT_CONFLICT, local 5 and server 6
              				// give DATA_CONFLICT; with no local Sync_Count neither branch runs.
              				if((hash.get("Sync_Count") != null)&&Integer.parseInt(retrievedHash.get("Sync_Count")) == syncCount)
              					parseConflict = DATA_NOT_CONFLICT;
              				else if((hash.get("Sync_Count") != null)&&Integer.parseInt(retrievedHash.get("Sync_Count")) != syncCount)
              				{
              				conflictString = "Local Player Rank is " +hash.get("Player_Level") + " and Server Player Rank is " + retrievedHash.get("Player_Level") + ". Which one do you want to keep?";
              					parseConflict = DATA_CONFLICT;
              				}
              						
              				} 
              			else 
              				FacebookController.userDataFetchedcpp(0);
              		  }});
              		}
              		}
		});
    }
    
    /**
     * Settles a conflict in favour of the device: the local dictionary overwrites the server copy
     * with Sync_Count advanced by one.
     */
    public static void saveLocalPressed()
    {
    	ParseQuery<ParseObject> query = ParseQuery.getQuery("GameData");
		query.whereEqualTo("FacebookId",FacebookController.getUserStringFbId());
		query.findInBackground(new FindCallback<ParseObject>() {
		public void done(List<ParseObject> objects, ParseException e) {
				if (e != null) {
					e.printStackTrace();
					return;
				}
				// Assumes the GameData record exists; an empty result makes get(0) throw.
				ParseObject gameScore = objects.get(0);
				@SuppressWarnings("unchecked")
				HashMap<String, String> retrievedHash = (HashMap<String, String>) gameScore.get("myDictionary");
				// Example: local count 4 becomes 5 in hash and in the SyncCount column; a failed
				// save restores 4.
				final int temp = Integer.parseInt(hash.get("Sync_Count"));
				hash.put("Sync_Count", String.valueOf(temp + 1));
				gameScore.put("myDictionary", hash);
				gameScore.put("SyncCount", temp + 1);
				gameScore.saveInBackground(new SaveCallback(){ 
					@Override
					public void done(ParseException e) {
						if (e != null) 
							hash.put("Sync_Count", String.valueOf(temp));
						
						// Set whether or not the save succeeded.
						parseConflict = DATA_NOT_CONFLICT;						
					}
				});
			}
		});	
    }
    
    /**
     * Settles a conflict in favour of the server. query.find() runs synchronously and blocks the
     * calling thread until Parse answers.
     */
    public static void SaveServerPressed()
    {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("GameData");
        query.whereEqualTo("FacebookId",FacebookController.getUserStringFbId());
        ParseObject gs;
		try {
			gs = query.find().get(0);
			@SuppressWarnings("unchecked")
			HashMap<String, String> retrievedHash = (HashMap<String, String>) gs.get("myDictionary");
			// hash now refers to the server's map, so later makeHashMapToStore calls write into
			// it.
			hash = retrievedHash;
			parseConflict = DATA_NOT_CONFLICT;
			rebuildcppDictionary();
		} catch (ParseException e1) {
			// On a Parse error, hash and parseConflict stay unchanged and nothing is sent to
			// native code.
			e1.printStackTrace();
		}
    }
    
    /**
     * rebuildcppDictionary already posts to the UI thread, so this runs the rebuild one more queue
     * turn later.
     */
    public static void runThisOnMainThread()
    {
    	pabAndroid.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				rebuildcppDictionary();
			}
		});
    }
	/**
	 * Reopens a cached session without login UI; true means a Session object exists, not that it
	 * is open.
	 */
	public static boolean facebookInit()
	{
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			session = Session.openActiveSession(pabAndroid.getInstance(), false, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
				}
			});
		}
		return (session != null);
	}
	public static void setLoginState(int s)
	{
		loginState = s;
	}
	/**
	 * Returns the same state code as getLoginState, not a boolean.
	 */
	public static int IsLoggedIn()
	{
		return loginState;
	}
	public static String getConflictString()
	{
		return conflictString;
	}
	public static int getConflictVar()
	{
		return parseConflict;
	}
	public static void setConflictVar(int num)
	{
		parseConflict=num;
	}
	
	/**
	 * The permission request completes later, so the returned value reflects permissions before
	 * the user answers.
	 */
	public static boolean reAuthorization() {
		ParseFacebookUtils.getSession().requestNewPublishPermissions(
			    new Session.NewPermissionsRequest(pabAndroid.getInstance(),
			        Arrays.asList("publish_actions")));
		return hasPublishPermission(); 
	}
	public static boolean hasPublishPermission() {
		return Session.getActiveSession() != null && Session.getActiveSession().getPermissions().contains("publish_actions");
	}
	/**
	 * Caches the current publish-permission check for getUserGavePostPermission.
	 */
	public static void setUserGavePublishPermission()
	{
		if(hasPublishPermission()) {
			userGavePostPermission = true;
		} else
			userGavePostPermission = false;
	}

	public static boolean getUserGavePostPermission() {
		return userGavePostPermission;
	}
	/**
	 * keySet and values of the same unmodified HashMap iterate in the same order, so the two
	 * arrays pair up index by index.
	 */
	public static void  rebuildcppDictionary()
	{
		pabAndroid.getInstance().runOnUiThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				sendDictionaryToCpp(hash.keySet().toArray(), hash.values().toArray());		
				saveDictionary();
			}

		});
	}
    /**
     * On Honeycomb and later uses the dark Holo theme; the OK button only dismisses the dialog.
     */
    public static void ShowAlertMessage(final String title,final String message)
    {
    	((Activity) _context).runOnUiThread(new Runnable() {
    	    public void run() {
    	    	AlertDialog.Builder builder;
    	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    	    	    builder = new AlertDialog.Builder(_context);
    	    	else
    	    	    builder = new AlertDialog.Builder(_context, AlertDialog.THEME_HOLO_DARK);
    	    	  builder.setTitle(title);
    	    	  builder.setMessage(message);
    	    	  builder.setNeutralButton(_context.getResources().getString(android.R.string.ok), null);
    	    	  AlertDialog alertDialog = builder.create();
    	    	  alertDialog.show();
    	      }
    	  });
    }
    
    /**
     * Both OK and cancel report layerNum to native code and hide the menu, so any way of closing
     * counts as confirmation.
     */
    public static void ShowAlertMessagewithLayer(final String title,final String message, final int layerNum)
    {
    	((Activity) _context).runOnUiThread(new Runnable() {
    	    public void run() {
    	    	AlertDialog.Builder builder;
    	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    	    	    builder = new AlertDialog.Builder(_context);
    	    	else
    	    	    builder = new AlertDialog.Builder(_context, AlertDialog.THEME_HOLO_DARK);
    	    	  builder.setTitle(title);
    	    	  builder.setMessage(message);
    	    	builder.setCancelable (true);
    	    	builder.setOnCancelListener (new DialogInterface.OnCancelListener() {
    	    	    public void onCancel (DialogInterface dialog) {
    	    	    	alertMessageOkPressedcpp(layerNum);
						pabAndroid.hideMenu();
    	    	    }});
    	    	  builder.setNeutralButton(_context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

    	    		  @Override
    	    		  public void onClick(DialogInterface dialog, int which) {
    	    			  alertMessageOkPressedcpp(layerNum);
						pabAndroid.hideMenu();
    	    		  }
    	   	    	  });
    	    	  AlertDialog alertDialog = builder.create();
    	    	  alertDialog.show();
    	      }
    	  });
    }
    
    
    /**
     * The map is keyed by the FaceBookId stored in the record; if no record matches, no entry is
     * added.
     */
    public static void setPlayerLevel(String fbid)
    {
    	ParseQuery<ParseObject> query = ParseQuery.getQuery("HandleRequest");
        // Matches the FaceBookId equal to fbid; only the first result is stored.
        query.whereEqualTo("FaceBookId", fbid);
        query.findInBackground(new FindCallback<ParseObject>() {
   		     public void done(List<ParseObject> objects, ParseException e) {
   		    	 if (e == null && objects.size() >= 1) {
   		    		 ParseObject po = objects.get(0);
   		    		 String tempId = po.getString("FaceBookId");
   		    		 int level = po.getInt("Player_Level");
   		    		playerLevelMap.put(tempId, level);
   		    	 }
   		     }
   		    });
    }
    
    /**
     * With no active session, loginState is left unchanged.
     */
    static void logout() 
    {
 	if (Session.getActiveSession() != null) {
 		Session.getActiveSession().closeAndClearTokenInformation();
 		Session.getActiveSession().close();
 		Session.setActiveSession(null);
 		setLoginState(LOGINSTATE_LOGOUT);
 	}
 }
 
 /**
  * Creates the HandleRequest record with the native level, or raises an existing level: server 7
  * with local 5 stays 7, local 9 makes it 9; it never lowers.
  */
 static void saveUserToParse()
    {
    	 ParseQuery<ParseObject> query = ParseQuery.getQuery("HandleRequest");
         query.whereEqualTo("FaceBookId", FacebookController.getUserStringFbId());
         query.findInBackground(new FindCallback<ParseObject>() {
		     public void done(List<ParseObject> objects, ParseException e) {
		      if (e == null) {
		    	  if(objects.size() == 0)
					{
						ParseObject gameScore = new ParseObject("HandleRequest");
			      		gameScore.put("FaceBookId", FacebookController.getUserStringFbId());
			      		gameScore.put("Name", FacebookController.getUserFirstName());
			      		gameScore.put("Player_Level", fetchUserLevelcpp());
			      		gameScore.saveInBackground(new SaveCallback(){
	
							@Override
							public void done(ParseException e) {
							}
			   	              
			   	            });
					}
					else if(objects.size() >= 1)
					{
						ParseObject gameScore = objects.get(0);
		    		  int fetchedlevel = gameScore.getInt("Player_Level");
		    		  if(fetchedlevel < fetchUserLevelcpp())
		    		  { 
		    		  gameScore.put("Player_Level", fetchUserLevelcpp());
		    		  }
		    		  // Saved even when the level was not changed.
		    		  gameScore.saveInBackground(new SaveCallback(){
								@Override
								public void done(ParseException e) {
								}
				   	              
				   	            });
					}
		      }
		     else {
 								e.printStackTrace();
		           }
		    }});        
    }
 
    /**
     * Re-queries every friend whenever the map size differs from the friend count: 10 friends and
     * 10 entries do nothing, 10 and 8 issue 10 queries.
     */
    public static void fillPlayerLevelMap(){
		if(playerLevelMap.size()!=FacebookController.getFriendLength())
		{
			for(int i = 0; i < FacebookController.getFriendLength(); i++)
			{
				String tempId = FacebookController.getId(i);
				setPlayerLevel(tempId);
				
			}
		}
		
	}
	/**
	 * Returns -1 for any id without an entry, including while its query is still pending.
	 */
	public static int getPlayerLevel(String fbid)
    {
    	if(!playerLevelMap.isEmpty())    	
    		if( playerLevelMap.containsKey(fbid) )
    			return playerLevelMap.get(fbid);
    		else 
    			return -1; 
    	else
    		return -1;
    }
 	
 	
    /**
     * Implemented in native code through JNI; rebuildcppDictionary passes the keys and values as
     * parallel arrays.
     */
    public native static void sendDictionaryToCpp(Object[] keys, Object[] values);
    public native static void alertMessageOkPressedcpp(int layerNum);
    public native static void saveDictionary();
    public native static int fetchUserLevelcpp();
}

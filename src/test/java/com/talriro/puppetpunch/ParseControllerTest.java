/*
 * Runs ParseController's static Facebook and Parse flows under Robolectric. The native methods of
 * ParseController and FacebookController are replaced by shadows that return a chosen level and
 * record each call into shared lists. Each test starts from reset static state, then signs in with
 * a chosen account, seeds server records and sets the local dictionary. It then checks what was
 * saved, merged or reported to native code.
 */
package com.talriro.puppetpunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.facebook.GraphUser;
import com.facebook.Session;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** ParseController's calls as the C++ side makes them, over the Facebook and Parse stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ParseControllerTest.ShadowNatives.class, ParseControllerTest.ShadowFacebookNatives.class })
public class ParseControllerTest {
    /** The C++ side: its level, and what reaches it. */
    @Implements(ParseController.class)
    public static class ShadowNatives extends ShadowActivity {
        /**
         * What fetchUserLevelcpp reports as the player's level.
         */
        static int level;
        /**
         * Native calls in the order they arrive, shared with ShadowFacebookNatives.
         */
        static final List<String> calls = new ArrayList<String>();
        /**
         * Keys and values sent by sendDictionaryToCpp, merged across calls.
         */
        static final Map<Object, Object> dictionary = new HashMap<Object, Object>();

        @Implementation
        protected static int fetchUserLevelcpp() {
            return level;
        }

        @Implementation
        protected static void sendDictionaryToCpp(Object[] keys, Object[] values) {
            calls.add("sendDictionaryToCpp");
            // Pairs keys and values by index, so values must be at least as long as keys.
            for (int i = 0; i < keys.length; i++) {
                dictionary.put(keys[i], values[i]);
            }
        }

        @Implementation
        protected static void saveDictionary() {
            calls.add("saveDictionary");
        }

        @Implementation
        protected static void alertMessageOkPressedcpp(int layerNum) {
            calls.add("alertMessageOkPressedcpp:" + layerNum);
        }
    }

    @Implements(FacebookController.class)
    public static class ShadowFacebookNatives {
        @Implementation
        protected static void userDataFetchedcpp(int result) {
            // Records into the same list, so the order of calls across both classes is kept.
            ShadowNatives.calls.add("userDataFetchedcpp:" + result);
        }
    }

    private pabAndroid mActivity;

    @Before
    public void launch() {
        // The executor drops AsyncTask work, so the wall pabAndroid builds never starts during
        // these tests.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        mActivity = Robolectric.buildActivity(pabAndroid.class).setup().get();
        // ParseController and the session keep static state, so every field the tests touch is
        // reset before each one.
        ShadowNatives.level = 0;
        ShadowNatives.calls.clear();
        ShadowNatives.dictionary.clear();
        ParseController.hash = new HashMap<String, String>();
        ParseController.count = 0;
        ParseController.conflictString = null;
        ParseController.playerLevelMap.clear();
        ParseController.setLoginState(0);
        ParseController.setConflictVar(0);
        ParseObject.setServerRefusesSaves(false);
        Session.setActiveSession(null);
        Session.setAccount(null, Collections.<GraphUser>emptyList(), true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Sets the account the session signs in as, with its friends and whether it grants publishing,
    // then logs in and runs what was posted to the main looper.
    private static void login(String fbId, boolean grantsPublish, GraphUser... friends) {
        Session.setAccount(new GraphUser(fbId, "Ann"), Arrays.asList(friends), grantsPublish);
        ParseController.Login();
        idle();
    }

    private static void local(String syncCount, String level) {
        // Starts a new dictionary and stores the sync count and level through makeHashMapToStore,
        // which also adds one to count per call.
        ParseController.hash = new HashMap<String, String>();
        ParseController.makeHashMapToStore("Sync_Count", syncCount);
        ParseController.makeHashMapToStore("Player_Level", level);
    }

    private static List<ParseObject> records(String className, String key, String fbId) throws ParseException {
        // GameData records are keyed by "FacebookId" and HandleRequest records by "FaceBookId";
        // callers pass the matching spelling.
        return ParseQuery.getQuery(className).whereEqualTo(key, fbId).find();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> serverDictionary(String fbId) throws ParseException {
        return (Map<String, String>) records("GameData", "FacebookId", fbId).get(0).get("myDictionary");
    }

    private static void seed(String fbId, String syncCount, String level) {
        // Saves a GameData record for fbId with the given sync count and level in its dictionary.
        ParseObject gameData = new ParseObject("GameData");
        gameData.put("FacebookId", fbId);
        Map<String, String> dictionary = new HashMap<String, String>();
        dictionary.put("Sync_Count", syncCount);
        dictionary.put("Player_Level", level);
        gameData.put("myDictionary", dictionary);
        gameData.saveInBackground();
        idle();
    }

    private static void seedLevel(String fbId, int level) {
        // Saves a HandleRequest record with an int level.
        ParseObject handleRequest = new ParseObject("HandleRequest");
        handleRequest.put("FaceBookId", fbId);
        handleRequest.put("Player_Level", level);
        handleRequest.saveInBackground();
        idle();
    }

    @Test
    public void loginSavesANewUsersDataAndAsksForPublishPermission() throws Exception {
        local("0", "3");
        ParseController.makeHashMapToStore("Player_Level", "3");
        // Two stores in local plus one more give count 3, since the setup set it to 0.
        assertEquals(3, ParseController.count);
        // The native side reports level 7, which the new HandleRequest record must carry.
        ShadowNatives.level = 7;
        login("fb-new", true);

        // A new user ends in login state 1, with a GameData record holding the first name,
        // SyncCount 0 and the whole local dictionary. The session also gains publish permission.
        assertEquals(1, ParseController.getLoginState());
        assertEquals(1, ParseController.IsLoggedIn());
        ParseObject gameData = records("GameData", "FacebookId", "fb-new").get(0);
        assertEquals("Ann", gameData.getString("Name"));
        assertEquals(0, gameData.getInt("SyncCount"));
        assertEquals(ParseController.hash, gameData.get("myDictionary"));
        assertEquals(7, records("HandleRequest", "FaceBookId", "fb-new").get(0).getInt("Player_Level"));
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
    }

    @Test
    public void loginWithoutAnAccountFailsAndWritesNothing() throws Exception {
        local("0", "3");
        int gameData = ParseQuery.getQuery("GameData").find().size();
        int handleRequest = ParseQuery.getQuery("HandleRequest").find().size();

        // No account was set, so login fails with state 4 and neither class gains a record.
        ParseController.Login();
        idle();

        assertEquals(4, ParseController.getLoginState());
        assertEquals(gameData, ParseQuery.getQuery("GameData").find().size());
        assertEquals(handleRequest, ParseQuery.getQuery("HandleRequest").find().size());
    }

    @Test
    public void aReturningUserIsAskedForPublishPermissionWhenTheSessionLacksIt() {
        local("0", "3");
        // Signing in without publish permission leaves the session lacking it; signing in again
        // with an account that grants it adds it.
        login("fb-return", false);
        assertFalse(Session.getActiveSession().getPermissions().contains("publish_actions"));

        login("fb-return", true);
        assertEquals(1, ParseController.getLoginState());
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
    }

    @Test
    public void saveBumpsEqualCountsOnBothSidesAndPutsARefusedCountBack() throws Exception {
        // Server and local counts are both 2, so login saves with the count raised to 3 on both
        // sides.
        seed("fb-save", "2", "1");
        local("2", "5");
        login("fb-save", true);
        assertEquals("3", ParseController.hash.get("Sync_Count"));
        assertEquals(ParseController.hash, serverDictionary("fb-save"));

        // When the server refuses the save, the local and server counts both still read 3.
        ParseObject.setServerRefusesSaves(true);
        ParseController.saveUserDataToParse();
        idle();
        assertEquals("3", ParseController.hash.get("Sync_Count"));
        assertEquals("3", serverDictionary("fb-save").get("Sync_Count"));
    }

    @Test
    public void saveWithDifferentCountsLeavesTheServerAndWritesTheConflict() throws Exception {
        // Counts of 2 on the server and 5 locally differ, so the server record keeps 2 and the
        // conflict string quotes local level 5 against server level 1.
        seed("fb-differ", "2", "1");
        local("5", "5");
        login("fb-differ", true);

        assertEquals("2", serverDictionary("fb-differ").get("Sync_Count"));
        assertEquals("Local Player Rank is 5 and Server Player Rank is 1. Which one do you want to keep?", ParseController.getConflictString());
    }

    @Test
    public void thePlayersStoredLevelIsOnlyRaised() throws Exception {
        // With 4 stored and 7 from native code, the record is raised to 7; a later native 2 leaves
        // it at 7.
        seedLevel("fb-level", 4);
        local("0", "1");
        ShadowNatives.level = 7;
        login("fb-level", true);
        assertEquals(7, records("HandleRequest", "FaceBookId", "fb-level").get(0).getInt("Player_Level"));

        ShadowNatives.level = 2;
        ParseController.saveUserDataToParse();
        idle();
        assertEquals(7, records("HandleRequest", "FaceBookId", "fb-level").get(0).getInt("Player_Level"));
    }

    @Test
    public void checkSettingsConflictComparesTheLocalAndServerCounts() {
        seed("fb-check", "4", "2");
        local("4", "2");
        login("fb-check", true);
        // Cleared so each check below sets it afresh.
        ParseController.setConflictVar(0);

        // Equal counts, 4 and 4, set the conflict flag to 2 and report 0 through
        // userDataFetchedcpp.
        ParseController.checkSettingsConflict();
        idle();
        assertEquals(2, ParseController.getConflictVar());
        assertTrue(ShadowNatives.calls.contains("userDataFetchedcpp:0"));

        // Local 9 against server 4 sets the flag to 1 and quotes levels 6 and 2.
        local("9", "6");
        ParseController.checkSettingsConflict();
        idle();
        assertEquals(1, ParseController.getConflictVar());
        assertEquals("Local Player Rank is 6 and Server Player Rank is 2. Which one do you want to keep?", ParseController.getConflictString());

        // Without a local Sync_Count the check leaves the flag at 0.
        ParseController.hash.remove("Sync_Count");
        ParseController.setConflictVar(0);
        ParseController.checkSettingsConflict();
        idle();
        assertEquals(0, ParseController.getConflictVar());
    }

    @Test
    public void keepingLocalDataOverwritesTheServerWithTheNextCount() throws Exception {
        // fb-local has no server record, so login creates one from local count 2.
        local("2", "1");
        login("fb-local", true);
        // Keeping local data with local count 5 writes 6 into the server dictionary and the
        // SyncCount column. The local dictionary ends equal to the server's, and the flag becomes
        // 2.
        local("5", "9");
        ParseController.setConflictVar(1);

        ParseController.saveLocalPressed();
        idle();

        Map<String, String> server = serverDictionary("fb-local");
        assertEquals("6", server.get("Sync_Count"));
        assertEquals(ParseController.hash, server);
        assertEquals(6, records("GameData", "FacebookId", "fb-local").get(0).getInt("SyncCount"));
        assertEquals(2, ParseController.getConflictVar());
    }

    @Test
    public void keepingServerDataReplacesTheLocalDictionaryAndHandsItToCpp() throws Exception {
        seed("fb-server", "4", "8");
        local("1", "1");
        login("fb-server", true);

        // Keeping server data swaps the local dictionary and sets the flag at once. The native
        // side receives the dictionary and then saves it only after the looper runs.
        ParseController.SaveServerPressed();
        assertEquals(serverDictionary("fb-server"), ParseController.hash);
        assertEquals(2, ParseController.getConflictVar());
        idle();
        assertEquals(new HashMap<Object, Object>(serverDictionary("fb-server")), ShadowNatives.dictionary);
        assertEquals(Arrays.asList("sendDictionaryToCpp", "saveDictionary"), ShadowNatives.calls);

        // Running it again sends and saves once more, giving four calls.
        ParseController.runThisOnMainThread();
        idle();
        assertEquals(4, ShadowNatives.calls.size());
    }

    @Test
    public void facebookInitReopensACachedSessionUntilLogout() {
        local("0", "1");
        login("fb-init", true);
        // With the active session cleared, facebookInit reopens the cached one and returns true.
        Session.setActiveSession(null);
        assertTrue(ParseController.facebookInit());
        assertTrue(Session.getActiveSession().isOpened());

        // Logout sets state 3 and clears the session, and facebookInit can no longer reopen one.
        ParseController.logout();
        assertEquals(3, ParseController.getLoginState());
        assertNull(Session.getActiveSession());
        assertFalse(ParseController.facebookInit());
    }

    @Test
    public void publishPermissionFollowsTheSessionAfterReAuthorization() {
        local("0", "1");
        login("fb-publish", false);
        // Without publish permission, reAuthorization is false, and setting the flag leaves
        // getUserGavePostPermission false.
        assertFalse(ParseController.reAuthorization());
        ParseController.setUserGavePublishPermission();
        assertFalse(ParseController.getUserGavePostPermission());

        // Once the account grants publishing, reAuthorization, hasPublishPermission and the flag
        // all turn true.
        Session.setAccount(new GraphUser("fb-publish", "Ann"), Collections.<GraphUser>emptyList(), true);
        assertTrue(ParseController.reAuthorization());
        assertTrue(ParseController.hasPublishPermission());
        ParseController.setUserGavePublishPermission();
        assertTrue(ParseController.getUserGavePostPermission());
    }

    @Test
    public void friendsLevelsAreFetchedAfterLogIn() {
        seedLevel("fb-friend-a", 5);
        seedLevel("fb-friend-b", 8);
        local("0", "1");
        login("fb-friends", true, new GraphUser("fb-friend-a", "Bo"), new GraphUser("fb-friend-b", "Cy"));

        // After logging in with two friends, fetching scores and filling the map reads back their
        // stored levels 5 and 8. An id not in the map gives -1.
        ParseController.fetchFriendScore();
        idle();
        ParseController.fillPlayerLevelMap();
        idle();
        assertEquals(5, ParseController.getPlayerLevel("fb-friend-a"));
        assertEquals(8, ParseController.getPlayerLevel("fb-friend-b"));
        assertEquals(-1, ParseController.getPlayerLevel("fb-stranger"));

        // After b is dropped from the map and c is added, refilling leaves b at -1.
        seedLevel("fb-friend-c", 1);
        ParseController.playerLevelMap.remove("fb-friend-b");
        ParseController.playerLevelMap.put("fb-friend-c", 1);
        ParseController.fillPlayerLevelMap();
        idle();
        assertEquals(-1, ParseController.getPlayerLevel("fb-friend-b"));
    }

    @Test
    public void alertsShowAndReportTheirLayerToCpp() {
        // A plain alert has the given title and message and one OK neutral button.
        ParseController.ShowAlertMessage("Title", "Message");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());

        View decor = mActivity.getWindow().getDecorView();
        // Cleared first, so the check below shows that dismissing the alert hid the navigation bar
        // again.
        decor.setSystemUiVisibility(0);
        ParseController.ShowAlertMessagewithLayer("Title", "Message", 3);
        // Pressing OK on the layer-3 alert reports 3 to native code.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(Arrays.asList("alertMessageOkPressedcpp:3"), ShadowNatives.calls);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        ParseController.ShowAlertMessagewithLayer("Title", "Message", 4);
        // Dismissing the layer-4 alert with back also reports its layer.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();
        assertEquals(Arrays.asList("alertMessageOkPressedcpp:3", "alertMessageOkPressedcpp:4"), ShadowNatives.calls);
    }
}

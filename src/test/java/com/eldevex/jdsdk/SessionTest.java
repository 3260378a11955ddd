package com.eldevex.jdsdk;

import android.os.Looper;
import android.provider.Settings;

import com.eldevex.jdsdk.activity.LoginDialog;
import com.eldevex.jdsdk.utils.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static com.eldevex.jdsdk.Game.await;
import static com.eldevex.jdsdk.Game.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Written by each callback lambda and read straight after the call, so these asserts rely on
     * the callback having already run when the JDSDK method returns.
     */
    private JSONObject result;

    /**
     * Matches on a substring of any entry under the tag. ShadowLog keeps entries until cleared, so
     * tests that need fresh output clear it first.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Three signs of a logout: the static login flag is down, the view tagged "jd_float_ball" is
     * gone from the content view, and the stored "methodType" preference is absent.
     */
    private static void assertLoggedOut(Game game) {
        assertFalse(LoginDialog.isLogin);
        assertNull(game.activity.findViewById(android.R.id.content).findViewWithTag("jd_float_ball"));
        assertNull(PreferenceHelper.getInstance(game.activity).getString("methodType"));
    }

    @Test
    public void logoutAndChangeAccountTellTheGame() throws Exception {
        Game game = new Game();
        game.oneClick();
        JDSDK.LogoutListener(r -> result = r);
        assertEquals("logout", result.getString("message"));
        assertFalse(result.getBoolean("isLogin"));
        assertLoggedOut(game);

        // Logs in again so that ChangeAccount starts from a logged-in state, like the logout
        // above.
        game.oneClick();
        JDSDK.ChangeAccount(r -> result = r);
        assertEquals("success", result.getString("message"));
        assertFalse(result.getBoolean("isLogin"));
        assertLoggedOut(game);
    }

    @Test
    public void submitDataAndExitRun() throws Exception {
        new Game();
        // Cleared so that the count below sees only the two SubmitData calls.
        ShadowLog.clear();
        JDSDK.SubmitData("r1", "Hero", 3, 1700000000L, "s1", "Server 1", "0");
        JDSDK.SubmitData("r1", "Hero", 3, 1700000000L, "s1", "Server 1");
        // Each SubmitData call, with or without the last argument, logs "null" once under "JDSDK",
        // giving 2.
        assertEquals(2, ShadowLog.getLogsForTag("JDSDK").stream().filter(l -> "null".equals(l.msg)).count());
        JDSDK.exit(r -> result = r);
        assertEquals("exit", result.getString("message"));
        assertTrue(logged("Tracking", "exit"));
    }

    @Test
    public void roleReportsReachTheServerOnlyWhenLoggedIn() throws Exception {
        Game game = new Game();
        // Forces the logged-out flag so that the report is refused with a toast before any request
        // is made.
        LoginDialog.isLogin = false;
        // The server is shared across tests, so the check compares with a snapshot of the count
        // instead of expecting zero.
        int sent = server.requests("report/createRole").size();
        JDSDK.CreateRoleReport("r1", "Hero", "s1", "Server 1");
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, server.requests("report/createRole").size());

        // Each report below must carry this login's token, which tells its requests apart from
        // those of earlier logins.
        String token = game.oneClick().getJSONObject("result").getString("access_token");
        JDSDK.LoginReport("s1", "Server 1", "r1", 3, "Hero", 1, 1700000000L, 1700000100L, 900);
        JDSDK.CreateRoleReport("r1", "Hero", "s1", "Server 1");
        JDSDK.UpGradeReport("r1", "Hero", "s1");
        JDSDK.ChangePlayerName("r1", "Hero", "勇者");
        // Waits for the changeName request that carries this token, since the call returns before
        // the request arrives.
        await(() -> server.requests("report/changeName").stream().anyMatch(r -> token.equals(r.get("access_token"))));
        assertEquals("勇者", last("report/changeName").get("new_name"));
        // Compares the latest request on each route, because earlier tests may have left requests
        // with other tokens.
        for (String route : new String[]{"report/login", "report/createRole", "report/upgrade"}) {
            await(() -> token.equals(last(route).get("access_token")));
        }
        // The server records parameters as strings, so the power of 900 arrives as "900".
        assertEquals("900", last("report/login").get("power"));
        // UpGradeReport is given no game id, so this value is one the SDK adds by itself.
        assertEquals("10001", last("report/upgrade").get("game_id"));
    }

    /**
     * Gives an empty map when the route has no requests. get then returns null and an await keeps
     * polling instead of throwing.
     */
    private static Map<String, String> last(String route) {
        List<Map<String, String>> requests = server.requests(route);
        return requests.isEmpty() ? Map.of() : requests.get(requests.size() - 1);
    }

    @Test
    public void stopAndResumeRestartOnlineTimingForALoggedInUser() throws Exception {
        Game game = new Game();
        String token = game.oneClick().getJSONObject("result").getString("access_token");
        // Five minutes of looper time fire the online report; 5 × 60 s gives online_time "300".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        await(() -> token.equals(last("report/online").get("access_token")));
        assertEquals("300", last("report/online").get("online_time"));

        int sent = server.requests("report/online").size();
        JDSDK.Stop();
        // Ten idle minutes plus a short real wait would let a report through if Stop had not
        // cancelled the timing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Thread.sleep(200);
        assertEquals(sent, server.requests("report/online").size());

        JDSDK.Resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        await(() -> server.requests("report/online").size() > sent);
        // After Resume the count starts again, so the next report is again 300 s rather than 300 +
        // 600.
        assertEquals("300", last("report/online").get("online_time"));

        // logged out, Stop and Resume neither stop nor restart the timing
        JDSDK.LogoutListener(r -> result = r);
        JDSDK.Stop();
        JDSDK.Resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // "sent + 1" because one report already arrived after Resume. The next report shows 600 =
        // 300 + 300, so the timing carried on from Resume.
        await(() -> server.requests("report/online").size() > sent + 1);
        assertEquals("600", last("report/online").get("online_time"));
    }

    @Test
    public void gdtActionsCarryTheTuringIdsWhenTheDeviceHasOne() {
        Game game = new Game();
        ShadowLog.clear();
        JDSDK.Resume();
        // With no ANDROID_ID the Turing service gives a non-zero code, and the SDK logs this error
        // instead of the ids.
        assertTrue(logged("GDTAction", "getTuringDID err:"));
        // Gives the device an id so that the next START_APP action carries both "taid" and "m10".
        Settings.Secure.putString(game.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c");
        JDSDK.Resume();
        assertTrue(ShadowLog.getLogsForTag("GDTAction").stream().anyMatch(l -> l.msg.contains("START_APP") && l.msg.contains("\"taid\"") && l.msg.contains("\"m10\"")));
    }

    @Test
    public void hodoTrackAnswersAreLogged() {
        ShadowLog.clear();
        new Game().oneClick();
        // Waits for at least two logged server answers; one of them must then be the register
        // event.
        await(() -> ShadowLog.getLogsForTag("HodoTrack").stream().filter(l -> l.msg.startsWith("请求返回的数据：{")).count() >= 2);
        assertTrue(logged("HodoTrack", "\"event\":\"register\""));
    }
}

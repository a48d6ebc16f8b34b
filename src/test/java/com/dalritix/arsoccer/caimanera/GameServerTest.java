/*
 * Robolectric tests against a local GameServer. They cover the stats requests the app sends while
 * it runs and the new-version dialog it shows when the server reports a newer version. Each test
 * starts the server and clears its recorded stats. Afterwards the version fields are reset, so the
 * next test sees no new version.
 */
package com.dalritix.arsoccer.caimanera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.dalritix.arsoccer.caimanera.fragments.FragmentGameResult;
import com.dalritix.arsoccer.caimanera.fragments.FragmentUnityContainer;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

import gameserver.GameServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameServerTest
{
	private GameServer server;

	@Before
	public void startServer() throws Exception
	{
		server = GameServer.start();
		server.clearStats();
	}

	@After
	public void resetServer()
	{
		server.latestVersion = null;
		server.forceNewVersion = false;
	}

	/**
	 * Waits until a stats request with this action has been recorded and then returns it; when
	 * several match, find returns the first in the server's list.
	 */
	private Map<String, String> waitForStats(final String action) throws Exception
	{
		Phone.waitFor("stats action " + action, new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return find(action) != null;
			}
		});
		return find(action);
	}

	private Map<String, String> find(String action)
	{
		List<Map<String, String>> requests = server.statsRequests();
		for (Map<String, String> request : requests)
			if (action.equals(request.get("action")))
				return request;
		return null;
	}

	@Test
	public void openMatchAndCloseReachTheStatsServer() throws Exception
	{
		MainMenuActivity activity = Phone.startToMainMenu();
		Map<String, String> open = waitForStats("1");
		assertEquals(Utilities.getUUID(), open.get("uuid"));
		assertEquals("en", open.get("language"));
		assertEquals("US", open.get("country"));
		assertEquals(Utilities.getDeviceName(), open.get("device"));
		// The date is compared with currentTimeMillis as a millisecond count and must fall within
		// one minute of it.
		assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(open.get("date"))) < 60000);

		// btnFriends starts a practice match here; the game-start request, action "3", must carry
		// gametype "1".
		activity.findViewById(R.id.btnFriends).performClick();
		assertEquals("1", waitForStats("3").get("gametype"));
		Phone.waitForScreen(activity, FragmentUnityContainer.class);
		// Plays Unity's part: a finished status with a 2–1 score and a QUIT command. The app then
		// shows the result screen and sends action "4" with the game as JSON.
		activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
			.putString("MATCH_STATUS", "{\"STATUS\":\"MATCH_FINISHED\",\"FINISH_REASON\":\"END_OF_MATCH\",\"LOCAL_TEAM_SCORE\":2,\"VISITING_TEAM_SCORE\":1}")
			.putString("MATCH_COMMAND", "{\"COMMAND\":\"QUIT\"}")
			.commit();
		Phone.waitForScreen(activity, FragmentGameResult.class);
		JSONObject game = new JSONObject(waitForStats("4").get("game"));
		assertEquals(2, game.getInt("score_home"));
		assertEquals(1000, game.getInt("player_points"));

		// A second activity is created and destroyed only so that its onDestroy sends the close
		// report, action "2".
		Robolectric.buildActivity(MainMenuActivity.class).create().destroy();
		waitForStats("2");
	}

	private MainMenuActivity activity;

	/**
	 * Sets the server to report version "2.0", forced or not, before the app starts. It then waits
	 * for an alert, checks its caption and returns the dialog for the caller's checks; the
	 * activity field is kept for those checks.
	 */
	private AlertDialog startWithLatestVersion(boolean force) throws Exception
	{
		server.latestVersion = "2.0";
		server.forceNewVersion = force;
		activity = Phone.startToMainMenu();
		Phone.waitFor("the new-version dialog", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.new_version_caption), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void aNewerVersionOnTheServerIsOfferedOnTheMainMenu() throws Exception
	{
		AlertDialog dialog = startWithLatestVersion(false);
		assertEquals(activity.getString(R.string.new_version_content_no_force), shadowOf(dialog).getMessage().toString());
		// Without force, the dialog can be cancelled and has a cancel button.
		assertNotNull(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(shadowOf(dialog).isCancelable());
	}

	@Test
	public void aForcedNewVersionOnlyLeadsToTheStoreAndCloses() throws Exception
	{
		AlertDialog dialog = startWithLatestVersion(true);
		assertEquals(activity.getString(R.string.new_version_content_force), shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());

		// Clicking go-to-store must start the store page named after the package. Because the
		// dialog is forced, it must also finish the activity. Idling the main looper lets the
		// click's work run before the checks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.dalritix.arsoccer.caimanera", store.getDataString());
		assertTrue(activity.isFinishing());
	}
}

/*
 * Feeds GameDescriptor.gameFinished with JSON results of a random two-player match and checks the
 * result, the points won and the player's balance, which starts at 1000. Each round goes through
 * play, which starts the game and puts the local Photon player in a team, then finish. A win pays
 * 800, so 1000 becomes 1800; any other outcome pays nothing.
 */
package com.dalritix.arsoccer.caimanera.game;

import static org.junit.Assert.assertEquals;

import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.MainMenuActivity;
import com.dalritix.arsoccer.caimanera.photon.PhotonController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameDescriptorTest
{
	private GameDescriptor game;

	@Before
	public void startApp()
	{
		Robolectric.buildActivity(MainMenuActivity.class).create();
		game = ApplicationManager.gameDescriptor;
	}

	private void play(String myTeam) throws Exception
	{
		game.initializeGame(GameDescriptor.TYPE_2_RANDOM_PLAYERS);
		// The local Photon client's player joins the given team, so the scores are read from that
		// team's side.
		game.addPlayerToTeam(myTeam, PhotonController.getInstance().getClient().getPlayer());
	}

	private void finish(String result) throws Exception
	{
		game.gameFinished(new JSONObject(result));
	}

	@Test
	public void theLocalTeamsHigherScoreWinsTheWholeBet() throws Exception
	{
		// Playing as the visitor with a 1 to 2 score wins: 800 points, and the balance goes from
		// 1000 to 1800.
		play(GameDescriptor.VISITOR);
		finish("{\"FINISH_REASON\":\"END_OF_MATCH\",\"LOCAL_TEAM_SCORE\":1,\"VISITING_TEAM_SCORE\":2}");
		assertEquals(GameDescriptor.GAMERESULT_WINNER, game.gameResult);
		assertEquals(800, game.wonPoints);
		assertEquals(1800, ApplicationManager.playerDescriptor.points);

		play(GameDescriptor.HOME);
		// A 2 to 2 draw counts as a loss for the home side and pays nothing.
		finish("{\"FINISH_REASON\":\"END_OF_MATCH\",\"LOCAL_TEAM_SCORE\":2,\"VISITING_TEAM_SCORE\":2}");
		assertEquals(GameDescriptor.GAMERESULT_LOOSER, game.gameResult);
		assertEquals(0, game.wonPoints);
		assertEquals(2, game.getGameScoreForTeam(GameDescriptor.VISITOR));
	}

	@Test
	public void abandonErrorAndAMissingReasonPayNothing() throws Exception
	{
		play(GameDescriptor.HOME);
		// An abandon is a loss even with the home side ahead 5 to 0.
		finish("{\"FINISH_REASON\":\"ABANDON\",\"LOCAL_TEAM_SCORE\":5}");
		assertEquals(GameDescriptor.GAMERESULT_LOOSER, game.gameResult);

		play(GameDescriptor.HOME);
		// An error gives no result at all, and neither does a missing FINISH_REASON, which is also
		// recorded as FINISH_REASON_ERROR.
		finish("{\"FINISH_REASON\":\"ERROR\",\"LOCAL_TEAM_SCORE\":5}");
		assertEquals(GameDescriptor.GAMERESULT_NONE, game.gameResult);

		play(GameDescriptor.HOME);
		finish("{\"LOCAL_TEAM_SCORE\":5}");
		assertEquals(GameDescriptor.GAMERESULT_NONE, game.gameResult);
		assertEquals(GameDescriptor.FINISH_REASON_ERROR, game.gameFinishReason);
		// None of the three rounds paid anything, so the balance is still 1000.
		assertEquals(1000, ApplicationManager.playerDescriptor.points);
	}

	@Test
	public void onlyTheFirstResultOfAMatchCounts() throws Exception
	{
		play(GameDescriptor.HOME);
		finish("{\"FINISH_REASON\":\"END_OF_MATCH\",\"LOCAL_TEAM_SCORE\":3,\"VISITING_TEAM_SCORE\":0}");
		// The same result is delivered twice; only the first pays, so the balance is 1800 rather
		// than 2600.
		finish("{\"FINISH_REASON\":\"END_OF_MATCH\",\"LOCAL_TEAM_SCORE\":3,\"VISITING_TEAM_SCORE\":0}");
		assertEquals(1800, ApplicationManager.playerDescriptor.points);
	}
}

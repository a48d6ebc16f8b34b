/*
 * Robolectric tests of practice and random two-player matches, with a second Photon client, Rival,
 * in the same process. The tests drive the app by clicking and wait for fragments, Photon states
 * or conditions on the rival. They play Unity's side through shared preferences, reading
 * MATCH_PROPERTIES and PLAYER_PROPERTIES and writing MATCH_STATUS and MATCH_COMMAND. They check
 * coins, team lists, the rival's avatar from the game server, the teams event in both directions,
 * and the ways out while waiting: cancel, timeout, too few coins and leaving early.
 */
package com.dalritix.arsoccer.caimanera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalritix.arsoccer.caimanera.fragments.FragmentGameResult;
import com.dalritix.arsoccer.caimanera.fragments.FragmentMainMenu;
import com.dalritix.arsoccer.caimanera.fragments.FragmentSelectGame;
import com.dalritix.arsoccer.caimanera.fragments.FragmentSetupGame;
import com.dalritix.arsoccer.caimanera.fragments.FragmentStartGame;
import com.dalritix.arsoccer.caimanera.fragments.FragmentUnityContainer;
import com.dalritix.arsoccer.caimanera.photon.PhotonController;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

import de.exitgames.api.loadbalancing.ClientState;
import de.exitgames.api.loadbalancing.LoadBalancingClient;
import de.exitgames.api.loadbalancing.Player;
import de.exitgames.client.photon.EventData;
import de.exitgames.client.photon.StatusCode;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MatchesTest
{
	/** The other phone: a second Photon client in this process. */
	static class Rival extends LoadBalancingClient
	{
		/**
		 * The teams JSON from the last event with code 1; null until one arrives.
		 */
		String teams;

		/**
		 * The ssid "RIVALSSID" is the uuid that the random-match test uploads the avatar under.
		 */
		Rival()
		{
			setPlayerName("Rival");
			getPlayer().m_customProperties.put("ssid", "RIVALSSID");
			getPlayer().m_customProperties.put("playerScore", "900");
		}

		@Override
		public void onEvent(EventData eventData)
		{
			if (eventData.Code == 1)
				teams = (String) ((HashMap<?, ?>) eventData.Parameters.get((byte) 245)).get(10);
		}

		/**
		 * Connects, waits for the lobby, then joins a random room filtered on mode "random" and
		 * the player count, which also sets the maximum players, and waits until it has joined.
		 */
		void joinRandomMatch(final int players) throws Exception
		{
			connectToMaster("rival", "1.0", "Rival");
			waitFor("the rival in the lobby", ClientState.JoinedLobby);
			HashMap<Object, Object> props = new HashMap<Object, Object>();
			props.put("mode", "random");
			props.put("players", players);
			opJoinRandomRoom(props, (byte) players);
			waitFor("the rival in the room", ClientState.Joined);
		}

		/**
		 * Each check calls service() on the rival's peer, which sends its queued operations and
		 * dispatches what it received. Without that call the rival's state would not move.
		 */
		void waitFor(String what, final ClientState state) throws Exception
		{
			Phone.waitFor(what, new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					loadBalancingPeer.service();
					return getState() == state;
				}
			});
		}
	}

	private MainMenuActivity activity;
	private final Rival rival = new Rival();

	@Before
	public void startApp() throws Exception
	{
		// Written before the app starts in each test, so every run begins with this preference
		// set.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("dontShowInstructions", true).commit();
	}

	@After
	public void leave()
	{
		// Disconnects the rival after each test, so its room and connection do not carry over into
		// the next one.
		rival.disconnect();
	}

	private View screen()
	{
		return Phone.screen(activity).getView();
	}

	/**
	 * Goes from the main menu to the select screen and presses the random-two button, which leads
	 * to onInitGameType.
	 */
	private void selectRandom2() throws Exception
	{
		activity.findViewById(R.id.btnPlay).performClick();
		Phone.waitForScreen(activity, FragmentSelectGame.class);
		screen().findViewById(R.id.btnRandom2).performClick();
	}

	private void waitForState(final int state) throws Exception
	{
		Phone.waitFor("Photon state " + state, new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return PhotonController.getInstance().getState() == state;
			}
		});
	}

	/** Plays Unity's part: reads the init strings, then writes the result and quits. */
	private JSONObject playUnity(int localScore, int visitingScore) throws Exception
	{
		// Waits until the app has written MATCH_PROPERTIES and checks that PLAYER_PROPERTIES names
		// "Player". It then writes a finished match with the given scores plus a QUIT command, and
		// returns the match properties so callers can check the room id, team and player count.
		Phone.waitForScreen(activity, FragmentUnityContainer.class);
		final SharedPreferences unity = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		Phone.waitFor("the match properties", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return unity.getString("MATCH_PROPERTIES", null) != null;
			}
		});
		JSONObject match = new JSONObject(unity.getString("MATCH_PROPERTIES", null));
		assertEquals("Player", new JSONObject(unity.getString("PLAYER_PROPERTIES", null)).getString("PLAYER_NAME"));

		unity.edit()
			.putString("MATCH_STATUS", "{\"STATUS\":\"MATCH_FINISHED\",\"FINISH_REASON\":\"END_OF_MATCH\",\"LOCAL_TEAM_SCORE\":" + localScore + ",\"VISITING_TEAM_SCORE\":" + visitingScore + "}")
			.putString("MATCH_COMMAND", "{\"COMMAND\":\"QUIT\"}")
			.commit();
		Phone.waitForScreen(activity, FragmentGameResult.class);
		return match;
	}

	private void waitForResultCoins(final String coins) throws Exception
	{
		Phone.waitFor("the result's coins", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return Phone.text(screen(), R.id.totalCoins).equals(coins);
			}
		});
	}

	/** What the other phone's upload leaves on the game server. */
	private static void uploadAvatar(String uuid, Bitmap avatar) throws Exception
	{
		// GameServer.start() comes first so the server is up before the post. The PNG quality
		// value of 100 has no effect because PNG is lossless.
		GameServer.start();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
		HttpPost post = new HttpPost(Utilities.URL_POST_AVATAR);
		post.setEntity(MultipartEntityBuilder.create().addTextBody("cmd", "PUT").addTextBody("uuid", uuid)
			.addTextBody("uname", "Rival").addBinaryBody("avatar", png.toByteArray()).build());
		new DefaultHttpClient().execute(post);
	}

	@Test
	public void practiceRunsTheMatchAndShowsTheResult() throws Exception
	{
		activity = Phone.startToMainMenu();
		// btnFriends goes straight into a practice match with no setup screen; the room id is
		// "PRACTICE" and a 2–0 result shows 1000 coins.
		activity.findViewById(R.id.btnFriends).performClick();

		JSONObject match = playUnity(2, 0);
		assertEquals("PRACTICE", match.getString("MATCH_ROOM_ID"));
		waitForResultCoins("1000");

		screen().findViewById(R.id.cancelBtn).performClick();
		Phone.waitForScreen(activity, FragmentMainMenu.class);
	}

	@Test
	public void randomMatchOfTwoTakesTheBetAndPaysTheWinner() throws Exception
	{
		// The avatar is 200 pixels wide, so a width of 200 later shows the rival's row took it
		// from the server.
		uploadAvatar("RIVALSSID", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		activity = Phone.startToMainMenu();
		selectRandom2();
		Phone.waitForScreen(activity, FragmentSetupGame.class);
		// The app is in the room before the rival joins, so it is player 1 and the master that
		// sends the teams: HOME [1], VISITOR [2].
		waitForState(PhotonController.STATE_GAME);

		rival.joinRandomMatch(2);
		Phone.waitFor("the teams on the other phone", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				rival.loadBalancingPeer.service();
				return rival.teams != null;
			}
		});
		assertEquals("{\"HOME\":[1],\"VISITOR\":[2]}", rival.teams);

		Phone.waitForScreen(activity, FragmentStartGame.class);
		// By the start screen the bet has already been taken, leaving 600 points.
		assertEquals(600, ApplicationManager.playerDescriptor.points);
		ListView home = (ListView) screen().findViewById(R.id.listView1);
		ListView visitors = (ListView) screen().findViewById(R.id.listView2);
		assertEquals("Player", ((Player) home.getAdapter().getItem(0)).getName());
		assertEquals("Rival", ((Player) visitors.getAdapter().getItem(0)).getName());
		View rivalRow = visitors.getAdapter().getView(0, null, visitors);
		assertEquals("Rival", Phone.text(rivalRow, R.id.txtUserName));
		// A row that showed this phone's player loses its ring when reused for the rival, and
		// rows of either parity, laid out left or right, are recycled only for their own parity.
		View reused = visitors.getAdapter().getView(0, home.getAdapter().getView(0, null, home), visitors);
		assertNull(((ImageView) reused.findViewById(R.id.imgUserRingAvatar)).getDrawable());
		assertEquals(1, visitors.getAdapter().getItemViewType(1));
		final ImageView rivalAvatar = (ImageView) rivalRow.findViewById(R.id.imgUserAvatar);
		Phone.waitFor("the rival's avatar from the server", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return ((BitmapDrawable) rivalAvatar.getDrawable()).getBitmap().getWidth() == 200;
			}
		});

		// A 3–1 win for the local team, which is this app's team, brings the result to 1400 coins.
		// The wait that follows passes once the rival's room holds only the rival, meaning the app
		// left after the match.
		JSONObject match = playUnity(3, 1);
		assertEquals("TEAM_LOCAL", match.getString("PLAYER_TEAM"));
		assertEquals(2, match.getInt("MATCH_PLAYERS_NUMBER"));
		waitForResultCoins("1400");
		Phone.waitFor("the app leaving the room", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				rival.loadBalancingPeer.service();
				return rival.getCurrentRoom().getPlayers().size() == 1;
			}
		});

		screen().findViewById(R.id.cancelBtn).performClick();
		Phone.waitForScreen(activity, FragmentMainMenu.class);
		// showMainMenu refreshes the top bar, so the menu shows the same 1400.
		assertEquals("1400", Phone.text(activity.getWindow().getDecorView(), R.id.totalCoins));
	}

	@Test
	public void joiningAnotherPhonesRoomTakesTheTeamsItSends() throws Exception
	{
		rival.connectToMaster("rival", "1.0", "Rival");
		rival.waitFor("the rival in the lobby", ClientState.JoinedLobby);
		HashMap<Object, Object> props = new HashMap<Object, Object>();
		props.put("mode", "random");
		props.put("players", 2);
		// The rival creates a visible, open room for two, listing mode and players as lobby
		// properties so that a random join filtering on them can find it.
		rival.opCreateRoom("rival-room", true, true, (byte) 2, props, new String[] { "mode", "players" });
		rival.waitFor("the rival's room", ClientState.Joined);

		activity = Phone.startToMainMenu();
		selectRandom2();
		Phone.waitFor("the app in the rival's room", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				rival.loadBalancingPeer.service();
				return rival.getCurrentRoom().getPlayers().size() == 2;
			}
		});
		HashMap<Object, Object> teams = new HashMap<Object, Object>();
		teams.put(10, "{\"HOME\":[1],\"VISITOR\":[2]}");
		// The rival, as master, sends the teams as event 1 with the JSON under Integer key 10. The
		// app is player 2, so it lands among the visitors.
		rival.loadBalancingPeer.opRaiseEvent((byte) 1, teams, true, (byte) 0);

		Phone.waitForScreen(activity, FragmentStartGame.class);
		ListView visitors = (ListView) screen().findViewById(R.id.listView2);
		assertTrue(((Player) visitors.getAdapter().getItem(0)).isLocal());

		JSONObject match = playUnity(1, 2);
		// The app reports the Photon room with a "P_" prefix. A 1–2 score is a win for the
		// visitors, this app's team, which again gives 1400.
		assertEquals("P_rival-room", match.getString("MATCH_ROOM_ID"));
		assertEquals("TEAM_VISITING", match.getString("PLAYER_TEAM"));
		waitForResultCoins("1400");
	}

	@Test
	public void teamsSentUnderAByteKeyAreTakenToo() throws Exception
	{
		final String[] teams = new String[1];
		PhotonController controller = PhotonController.getInstance();
		controller.initialize();
		// The dynamic proxy keeps only onTeamsSet's argument and answers every other listener call
		// with null.
		controller.setListener((PhotonController.PhotonListener) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { PhotonController.PhotonListener.class }, new InvocationHandler()
			{
				@Override
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					if (method.getName().equals("onTeamsSet"))
						teams[0] = (String) args[0];
					return null;
				}
			}));
		// The same teams as in the other tests, but under a byte key 10, delivered straight to the
		// controller.
		HashMap<Object, Object> descriptor = new HashMap<Object, Object>();
		descriptor.put((byte) 10, "{\"HOME\":[1],\"VISITOR\":[2]}");
		EventData event = new EventData();
		event.Code = 1;
		event.Parameters.put((byte) 245, descriptor);

		controller.onEventReceived(event);
		assertEquals("{\"HOME\":[1],\"VISITOR\":[2]}", teams[0]);
	}

	@Test
	public void leavingTheStartScreenEarlyCrashesNothing() throws Exception
	{
		activity = Phone.startToMainMenu();
		selectRandom2();
		waitForState(PhotonController.STATE_GAME);
		rival.joinRandomMatch(2);
		Phone.waitForScreen(activity, FragmentStartGame.class);

		// Leaves while the start screen is up, gives Phone.staysUp 5500 ms, then disconnects
		// Photon and waits for it to report disconnected.
		Phone.leave();
		Phone.staysUp(5500);
		PhotonController.getInstance().disconnect(false);
		waitForState(PhotonController.STATE_DISCONNECTED);
	}

	@Test
	public void tooFewCoinsForTheBetOpensTheStore() throws Exception
	{
		// 399 points is below the random-two bet, so the store opens with the not-enough-coins
		// caption, the select screen stays and Photon never connects.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("points", 399).commit();
		activity = Phone.startToMainMenu();
		selectRandom2();

		assertEquals(activity.getString(R.string.no_enough_coins), Phone.text(Phone.latestPopup(), R.id.coinsSellCaption));
		assertTrue(Phone.screen(activity) instanceof FragmentSelectGame);
		assertEquals(PhotonController.STATE_DISCONNECTED, PhotonController.getInstance().getState());
	}

	@Test
	public void cancelWhileWaitingLeavesAndANewMatchCanStart() throws Exception
	{
		activity = Phone.startToMainMenu();
		selectRandom2();
		Phone.waitForScreen(activity, FragmentSetupGame.class);
		waitForState(PhotonController.STATE_GAME);

		// Cancel disconnects and returns to the menu; a second random match afterwards must
		// connect again and show the setup screen.
		screen().findViewById(R.id.cancelBtn).performClick();
		Phone.waitForScreen(activity, FragmentMainMenu.class);
		waitForState(PhotonController.STATE_DISCONNECTED);

		selectRandom2();
		waitForState(PhotonController.STATE_GAME);
		assertTrue(Phone.screen(activity) instanceof FragmentSetupGame);
		PhotonController.getInstance().disconnect(false);
		waitForState(PhotonController.STATE_DISCONNECTED);
	}

	@Test
	public void timeoutWhileWaitingShowsAnAlertAndReturnsToTheMenu() throws Exception
	{
		activity = Phone.startToMainMenu();
		selectRandom2();
		waitForState(PhotonController.STATE_GAME);

		// Feeds a TimeoutDisconnect status straight to the client while waiting. The alert must
		// carry error_timeout, the message onTimeout hands to leaveMatch.
		PhotonController.getInstance().getClient().onStatusChanged(StatusCode.TimeoutDisconnect);

		Phone.waitForScreen(activity, FragmentMainMenu.class);
		assertEquals(activity.getString(R.string.error_timeout), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		waitForState(PhotonController.STATE_DISCONNECTED);
	}
}

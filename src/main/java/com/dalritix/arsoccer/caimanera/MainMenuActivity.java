/*
 * Runs the whole app in one activity. onCreate sets up the shared ApplicationManager state, the
 * database, the music and the Photon client thread, and then moves through logo, splash and main
 * menu as each fragment reports back through its listener interface. Every screen change goes
 * through showFragment, which records currentFragment, and callbacks check its type before they
 * touch a screen. A random match runs onInitGameType, then updateRoom, then onTeamsSet and then
 * onStartGame, with waitingForPlayers marking the stretch in which a Photon failure sends the
 * player back to the menu. Callbacks that change views or shared state post their work with
 * runOnUiThread.
 */
package com.dalritix.arsoccer.caimanera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritix.arsoccer.caimanera.database.DBEngine;
import com.dalritix.arsoccer.caimanera.fragments.FragmentGameResult;
import com.dalritix.arsoccer.caimanera.fragments.FragmentLogo;
import com.dalritix.arsoccer.caimanera.fragments.FragmentMainMenu;
import com.dalritix.arsoccer.caimanera.fragments.FragmentProfile;
import com.dalritix.arsoccer.caimanera.fragments.FragmentSelectGame;
import com.dalritix.arsoccer.caimanera.fragments.FragmentSetupGame;
import com.dalritix.arsoccer.caimanera.fragments.FragmentSplashScreen;
import com.dalritix.arsoccer.caimanera.fragments.FragmentStartGame;
import com.dalritix.arsoccer.caimanera.fragments.FragmentUnityContainer;
import com.dalritix.arsoccer.caimanera.game.GameDescriptor;
import com.dalritix.arsoccer.caimanera.game.PlayerDescriptor;
import com.dalritix.arsoccer.caimanera.photon.PhotonClient;
import com.dalritix.arsoccer.caimanera.photon.PhotonController;
import com.dalritix.arsoccer.caimanera.popups.BetPopup;
import com.dalritix.arsoccer.caimanera.popups.CreditsPopup;
import com.dalritix.arsoccer.caimanera.popups.SettingsPopup;
import com.dalritix.arsoccer.caimanera.popups.StorePopup;
import com.dalritix.arsoccer.caimanera.utils.AsyncHttpStats;
import com.dalritix.arsoccer.caimanera.utils.AvatarSetFaceFromCammeraResult;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity: a top bar with the player's avatar, name and coins over one fragment
 * container, and the host of every fragment, popup and Photon callback.
 */
public class MainMenuActivity extends FragmentActivity implements
	FragmentLogo.LogoListener,
	FragmentSplashScreen.SplashScreenListener,
	FragmentMainMenu.MainMenuListener,
	FragmentSelectGame.SelectGameListener,
	SettingsPopup.SettingsPopupListener,
	FragmentProfile.ProfileListener,
	AvatarSetFaceFromCammeraResult.AvatarProcessingListener,
	StorePopup.StoreListener,
	FragmentSetupGame.SetupGameListener,
	FragmentStartGame.StartGameListener,
	FragmentUnityContainer.UnityContainerListener,
	FragmentGameResult.GameResultListener,
	PhotonController.PhotonListener
{
	/**
	 * Request code passed with the camera intent; onActivityResult matches it to pick out that
	 * result.
	 */
	private static final int REQUEST_TAKE_PICTURE = 1;

	private ImageView avatarView;
	private TextView userNameView;
	private TextView coinsView;
	private View container;
	/**
	 * Set inside showFragment's UI-thread runnable, so it names the new screen once that runnable
	 * has run; onUnityInitialized, updateRoom and onAvatarProcessed check its type.
	 */
	private Fragment currentFragment;
	/**
	 * True from connecting to a random match until its teams are set; a disconnect, timeout or
	 * error in that time returns to the menu.
	 */
	private boolean waitingForPlayers;

	/**
	 * Order matters here. ApplicationManager.initialize stores the context before updateMusic
	 * builds its MediaPlayer with it, and playerDescriptor must exist before updateTopBar reads
	 * its avatar, name and points.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);

		ApplicationManager.initialize(this);
		ApplicationManager.playerDescriptor = new PlayerDescriptor(this);
		ApplicationManager.gameDescriptor = new GameDescriptor();
		ApplicationManager.updateMusic();
		DBEngine.initialize(this);

		// The listener is set before the client thread starts. The thread is started only while
		// the client's isRunning is false, so a client that is already running is not started a
		// second time.
		PhotonController photon = PhotonController.getInstance();
		photon.initialize();
		photon.setListener(this);
		if (!photon.getClient().isRunning)
			new Thread(photon.getClient()).start();

		// Reports the open action to the stats server; onDestroy sends the matching close.
		new AsyncHttpStats().execute(AsyncHttpStats.ACTION_OPEN);

		avatarView = (ImageView) findViewById(R.id.btnProfile);
		userNameView = (TextView) findViewById(R.id.textUserName);
		coinsView = (TextView) findViewById(R.id.totalCoins);
		container = findViewById(R.id.mainActivityFrameContainer);

		// The avatar image and the profile button share one listener, so either one opens the
		// profile.
		View.OnClickListener profile = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onMainMenuProfileSelected();
			}
		};
		avatarView.setOnClickListener(profile);
		findViewById(R.id.btnMainProfile).setOnClickListener(profile);

		// Both coin buttons open the store popup over the fragment container, with this activity
		// as its listener.
		View.OnClickListener store = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new StorePopup(MainMenuActivity.this, container, MainMenuActivity.this);
			}
		};
		findViewById(R.id.btnMainCoins).setOnClickListener(store);
		findViewById(R.id.moreCoinsButton).setOnClickListener(store);

		updateTopBar();
		// The logo comes first; onLogoDisplayed then moves on to the splash.
		showFragment(new FragmentLogo());
	}

	@Override
	protected void onDestroy()
	{
		new AsyncHttpStats().execute(AsyncHttpStats.ACTION_CLOSE);
		ApplicationManager.stopMusic();
		super.onDestroy();
	}

	/**
	 * Replaces the current screen. Callers may be on timer threads, so the switch is made on the
	 * UI thread.
	 */
	private void showFragment(final Fragment fragment)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				currentFragment = fragment;
				// commitAllowingStateLoss lets the switch go through even after the activity's
				// state has been saved, for example when a callback lands while the app is in the
				// background; a plain commit would throw in that case.
				getSupportFragmentManager().beginTransaction()
					.replace(R.id.mainActivityFrameContainer, fragment)
					.commitAllowingStateLoss();
			}
		});
	}

	/**
	 * The top bar is refreshed first, so a name, avatar or coin count changed on the profile or
	 * result screen shows up together with the menu.
	 */
	private void showMainMenu()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateTopBar();
				showFragment(new FragmentMainMenu());
			}
		});
	}

	/**
	 * Sets view contents, so it must run on the UI thread; it reads playerDescriptor fresh on
	 * every call.
	 */
	private void updateTopBar()
	{
		avatarView.setImageBitmap(ApplicationManager.playerDescriptor.playerAvatar);
		userNameView.setText(ApplicationManager.playerDescriptor.playerName);
		coinsView.setText(String.valueOf(ApplicationManager.playerDescriptor.points));
	}

	/* Start */

	@Override
	public void onLogoDisplayed()
	{
		showFragment(new FragmentSplashScreen());
	}

	/**
	 * Comes from Unity's start and from the splash's own timer: only the first one leaves the
	 * splash.
	 */
	@Override
	public void onUnityInitialized()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// This check runs on the UI thread, where the runOnUiThread calls in showMainMenu
				// and showFragment run at once. currentFragment is therefore already the menu by
				// the time a second call arrives, and that call does nothing.
				if (currentFragment instanceof FragmentSplashScreen)
					showMainMenu();
			}
		});
	}

	@Override
	public void onUnityError(int error, String localizedErrorMessage)
	{
		// A Unity error only shows an alert; the current screen stays.
		Utilities.alert(getString(R.string.error), localizedErrorMessage);
	}

	/* Main menu and select game */

	@Override
	public void onMainMenuPlaySingle()
	{
		showFragment(new FragmentSelectGame());
	}

	@Override
	public void onMainMenuPlayTournament()
	{
	}

	@Override
	public void onMainMenuInviteFriends()
	{
	}

	@Override
	public void onMainMenuProfileSelected()
	{
		showFragment(new FragmentProfile());
	}

	@Override
	public void onSettingsPopup()
	{
		new SettingsPopup(this, container, this);
	}

	/**
	 * Practice skips Photon and the coin check and goes straight into the match. Any other type
	 * first needs points of at least gameBet; otherwise the store opens and the select screen
	 * stays.
	 */
	@Override
	public void onInitGameType(int gameType)
	{
		GameDescriptor game = ApplicationManager.gameDescriptor;
		// gameBet is compared only after initializeGame has set up the chosen type.
		game.initializeGame(gameType);

		if (gameType == GameDescriptor.TYPE_PRACTICE)
		{
			game.setPracticeGameInitString();
			onStartGame();
		}
		else if (ApplicationManager.playerDescriptor.points < game.gameBet)
		{
			onNotEnoughCoins();
		}
		else
		{
			// Set before connecting. updateRoom and leaveMatch return early while it is false, so
			// the connection's first callbacks would otherwise be ignored.
			waitingForPlayers = true;
			showFragment(new FragmentSetupGame());
			PhotonController.getInstance().connect(true);
		}
	}

	@Override
	public void onSelectGameCancel()
	{
		showMainMenu();
	}

	@Override
	public void onNotEnoughCoins()
	{
		new StorePopup(this, container, this, getString(R.string.no_enough_coins));
	}

	/* Settings and credits */

	@Override
	public void onShowCredits()
	{
		new CreditsPopup(this, container);
	}

	@Override
	public void onSharePattern()
	{
	}

	/* Profile and avatar */

	@Override
	public void onProfileCancel()
	{
		showMainMenu();
	}

	@Override
	public void onProfileSave(String name, int hair, int body)
	{
		ApplicationManager.playerDescriptor.set(name, hair, body);
		showMainMenu();
	}

	@Override
	public void onTakePicture()
	{
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Without an output URI, the camera app returns a small bitmap in the "data" extra. A
		// cancelled capture, or one with no extras, is ignored.
		if (requestCode == REQUEST_TAKE_PICTURE && resultCode == RESULT_OK && data != null && data.getExtras() != null)
			new AvatarSetFaceFromCammeraResult(this).execute((Bitmap) data.getExtras().get("data"));
	}

	@Override
	public void onAvatarProcessed(Bitmap bitmap)
	{
		// The avatar is always stored, but it is passed to the profile screen only when that
		// screen is current.
		ApplicationManager.playerDescriptor.setAvatar(bitmap);
		if (currentFragment instanceof FragmentProfile)
			((FragmentProfile) currentFragment).processAvatarImage(bitmap);
		updateTopBar();
	}

	/* Store */

	@Override
	public void onPointsAdded(final int points)
	{
		// Runs on the UI thread because updateTopBar changes views, so the points and the label
		// change together.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ApplicationManager.playerDescriptor.addPoints(points);
				updateTopBar();
			}
		});
	}

	@Override
	public void onOptionSelected(int option)
	{
	}

	/* Random match: waiting for players and teams */

	@Override
	public void onCancel()
	{
		// Cleared before disconnecting, so any disconnect callback caused by this leave finds the
		// flag false in leaveMatch and shows no error alert.
		waitingForPlayers = false;
		PhotonController.getInstance().disconnect(true);
		showMainMenu();
	}

	/**
	 * Statistics and room-list updates both lead to the same recount of the room.
	 */
	@Override
	public void onUpdateStatistics()
	{
		updateRoom();
	}

	@Override
	public void onUpdateRoomList()
	{
		updateRoom();
	}

	/**
	 * Shows how many players are in the room; once it is full, the master sends the teams to the
	 * others and takes them itself, since it gets no copy of its own event.
	 */
	private void updateRoom()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				PhotonClient client = PhotonController.getInstance().getClient();
				// Does nothing unless waiting and in a room, so updates that arrive after the
				// teams are set, or after leaving, change nothing.
				if (!waitingForPlayers || client.getCurrentRoom() == null)
					return;

				int players = client.getCurrentRoom().getPlayers().size();
				if (currentFragment instanceof FragmentSetupGame && currentFragment.getView() != null)
					((FragmentSetupGame) currentFragment).updateActivePlayers(players, null);

				GameDescriptor game = ApplicationManager.gameDescriptor;
				// Sends teams only once: the room must be full, the status idle and this client
				// the master. Moving the status to INITIALIZING before sending keeps later updates
				// from sending again. In a two-player match, the second player joining makes
				// players equal 2 and starts the send.
				if (players == game.getMaxPlayersForGame() && game.gameStatus == GameDescriptor.GAMESTATUS_IDLE && client.amIMaster())
				{
					game.setGameStatus(GameDescriptor.GAMESTATUS_INITIALIZING);
					PhotonController.getInstance().teamSet(client.sendPlayersAndTeams());
				}
			}
		});
	}

	@Override
	public void onTeamsSet(final String teams)
	{
		// Fills both teams from the JSON, sets the init string and moves to the start screen. A
		// client that did not send the teams gets its status set to INITIALIZING here as well.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				GameDescriptor game = ApplicationManager.gameDescriptor;
				try
				{
					JSONObject json = new JSONObject(teams);
					addTeam(GameDescriptor.HOME, json.getJSONArray("HOME"));
					addTeam(GameDescriptor.VISITOR, json.getJSONArray("VISITOR"));
				}
				catch (JSONException e)
				{
					// Malformed teams go to onError, which leaves the room and returns to the menu
					// because waitingForPlayers is still true at this point.
					onError(0, e.getLocalizedMessage());
					return;
				}
				game.setGameStatus(GameDescriptor.GAMESTATUS_INITIALIZING);
				game.setGameInitString();
				// From here on, a disconnect, timeout or error no longer returns to the menu,
				// since leaveMatch checks this flag.
				waitingForPlayers = false;

				showFragment(new FragmentStartGame());
				new BetPopup(MainMenuActivity.this, container, null);
			}
		});
	}

	/**
	 * Adds the Photon players to the team in the order their ids are listed; for example, VISITOR
	 * [2] adds player 2 to the visitors.
	 */
	private void addTeam(String team, JSONArray ids) throws JSONException
	{
		for (int i = 0; i < ids.length(); i++)
			ApplicationManager.gameDescriptor.addPlayerToTeam(team, PhotonController.getInstance().getPlayerWithId(ids.getInt(i)));
	}

	@Override
	public void onUpdateMenu()
	{
	}

	@Override
	public void onDisconnected(int reason)
	{
		// Disconnect, timeout and error all end in leaveMatch, which acts only while waiting for
		// players.
		leaveMatch(getString(R.string.error_unknown));
	}

	@Override
	public void onTimeout()
	{
		leaveMatch(getString(R.string.error_timeout));
	}

	@Override
	public void onError(int errorcode, String error)
	{
		leaveMatch(error);
	}

	@Override
	public void onUpdateTrafficStats()
	{
	}

	/**
	 * While waiting for players, shows what went wrong, leaves the room and returns to the menu.
	 */
	private void leaveMatch(final String message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Clearing the flag before anything else means that when several failures arrive
				// in a row, for example an error and then a disconnect, only the first one alerts
				// and returns to the menu.
				if (!waitingForPlayers)
					return;

				waitingForPlayers = false;
				Utilities.alert(getString(R.string.error), message);
				PhotonController.getInstance().disconnect(false);
				showMainMenu();
			}
		});
	}

	/* The match and its result */

	@Override
	public void onStartGame()
	{
		// Used both by practice, from onInitGameType, and after the start screen. The status
		// becomes PLAYING before the Unity screen is shown.
		new AsyncHttpStats().execute(AsyncHttpStats.ACTION_GAMESTART);
		ApplicationManager.gameDescriptor.setGameStatus(GameDescriptor.GAMESTATUS_PLAYING);
		showFragment(new FragmentUnityContainer());
	}

	@Override
	public void onGameFinished(String result)
	{
		new AsyncHttpStats().execute(AsyncHttpStats.ACTION_GAMEEND);
		// Practice never connected to Photon, so only the other game types disconnect after the
		// match; the result screen follows in either case.
		if (ApplicationManager.gameDescriptor.gameType != GameDescriptor.TYPE_PRACTICE)
			PhotonController.getInstance().disconnect(false);
		showFragment(new FragmentGameResult());
	}

	@Override
	public void onGameResultClose()
	{
		showMainMenu();
	}
}

/*
 * Drives the main menu's popups and screens the way a user would: the settings and credits popups,
 * the profile screen with its name check and camera avatar, the coin store and the instructions
 * shown before a match. Every test starts from startApp, with the app already on the main menu,
 * then clicks views and reads back views, shared preferences and ApplicationManager's static
 * state. Timers and background work run in real time, so results are awaited with Phone.waitFor,
 * which polls for up to 30 seconds while idling the main looper. The avatar tests also start a
 * GameServer and read back what it received.
 */
package com.dalritix.arsoccer.caimanera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalritix.arsoccer.caimanera.fragments.FragmentMainMenu;
import com.dalritix.arsoccer.caimanera.fragments.FragmentProfile;
import com.dalritix.arsoccer.caimanera.fragments.FragmentSelectGame;
import com.dalritix.arsoccer.caimanera.fragments.FragmentSetupGame;
import com.dalritix.arsoccer.caimanera.photon.PhotonController;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MenusTest
{
	/**
	 * The activity left on the main menu by startApp; every test and helper finds its views
	 * through it.
	 */
	private MainMenuActivity activity;

	@Before
	public void startApp() throws Exception
	{
		// Gives every data source the app plays 500 ms of duration and no preparation delay, so
		// the shadowed media players have media info for the music and the effects.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source)
			{
				return new ShadowMediaPlayer.MediaInfo(500, 0);
			}
		});
		// Launches as a phone does and returns only once FragmentMainMenu is in the frame
		// container with its view built.
		activity = Phone.startToMainMenu();
	}

	@Test
	public void settingsToggleTheMusicAndTheEffects()
	{
		// Counts each MediaPlayer the app creates from here on; the effects checks below read it
		// to tell whether playEffect built a player.
		final AtomicInteger players = new AtomicInteger();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener()
		{
			@Override
			public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow)
			{
				players.incrementAndGet();
			}
		});
		activity.findViewById(R.id.btnSettings).performClick();
		View settings = Phone.latestPopup();
		// The music is already playing before anything in the settings is touched.
		assertTrue(ApplicationManager.music.isPlaying());

		settings.findViewById(R.id.btnSettingsMusic).performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.musicOffMask).getVisibility());
		// Turning the music off drops ApplicationManager.music to null rather than pausing it, and
		// turning it back on builds a player that plays again.
		assertEquals(null, ApplicationManager.music);
		settings.findViewById(R.id.btnSettingsMusic).performClick();
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.musicOffMask).getVisibility());
		assertTrue(ApplicationManager.music.isPlaying());

		settings.findViewById(R.id.btnSettingsEffects).performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.effectsOffMask).getVisibility());
		// With the effects off, playEffect must create no player, so the count stays the same;
		// after the effects are back on, one call makes exactly one more.
		int created = players.get();
		ApplicationManager.playEffect(R.raw.beep);
		assertEquals(created, players.get());
		settings.findViewById(R.id.btnSettingsEffects).performClick();
		ApplicationManager.playEffect(R.raw.beep);
		assertEquals(created + 1, players.get());
	}

	@Test
	public void creditsOpenChoosersForTheWebAndTheEmail()
	{
		activity.findViewById(R.id.btnSettings).performClick();
		Phone.latestPopup().findViewById(R.id.btnSettingsCredits).performClick();
		View credits = Phone.latestPopup();

		credits.findViewById(R.id.text_web).performClick();
		// getNextStartedActivity takes the intent off the queue, so the call further down returns
		// the intent started by the email link.
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, web.getAction());
		// The chooser carries the real intent in EXTRA_INTENT, and its data must be the
		// contact_web string.
		assertEquals(activity.getString(R.string.contact_web), ((Intent) web.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

		credits.findViewById(R.id.text_email).performClick();
		// The email link also goes through a chooser; the inner intent is unwrapped before it is
		// checked.
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { activity.getString(R.string.contact_email) }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(activity.getString(R.string.contact_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));

		credits.findViewById(R.id.closeBtn).performClick();
		// Closing dismisses the credits popup, which is the latest popup window.
		assertFalse(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
	}

	/**
	 * Opens the profile screen from the main menu and returns its root view once the fragment has
	 * one.
	 */
	private View openProfile() throws Exception
	{
		activity.findViewById(R.id.btnProfile).performClick();
		Phone.waitForScreen(activity, FragmentProfile.class);
		return Phone.screen(activity).getView();
	}

	@Test
	public void profileSavesTheTrimmedNameAndTheTopBarShowsIt() throws Exception
	{
		View profile = openProfile();
		((EditText) profile.findViewById(R.id.userName)).setText("  Zoe  ");
		profile.findViewById(R.id.saveBtn).performClick();

		Phone.waitForScreen(activity, FragmentMainMenu.class);
		// Saving stores the name under the "userName" key and returns to the main menu, whose top
		// bar shows the same text.
		assertEquals("Zoe", PreferenceManager.getDefaultSharedPreferences(activity).getString("userName", null));
		assertEquals("Zoe", Phone.text(activity.getWindow().getDecorView(), R.id.textUserName));
	}

	@Test
	public void profileWithABlankNameShowsTheErrorAndStays() throws Exception
	{
		View profile = openProfile();
		((EditText) profile.findViewById(R.id.userName)).setText("   ");
		profile.findViewById(R.id.saveBtn).performClick();

		assertEquals(activity.getString(R.string.error_name), ShadowToast.getTextOfLatestToast());
		assertTrue(Phone.screen(activity) instanceof FragmentProfile);

		profile.findViewById(R.id.cancelBtn).performClick();
		Phone.waitForScreen(activity, FragmentMainMenu.class);
		// Cancelling after the failed save leaves the player with the default name "Player".
		assertEquals("Player", ApplicationManager.playerDescriptor.playerName);
	}

	@Test
	public void cameraPictureBecomesTheRoundAvatarAndIsUploaded() throws Exception
	{
		// A running server is needed here so the avatar upload can be checked at the end.
		final GameServer server = GameServer.start();
		final View profile = openProfile();
		profile.findViewById(R.id.cameraBtn).performClick();
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

		// The camera result hands back a 400 by 300 bitmap under "data", as a capture intent
		// without an output file does.
		Intent result = new Intent().putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		shadowOf(activity).receiveResult(capture, MainMenuActivity.RESULT_OK, result);

		// The app writes the avatar to "arsoccer_avatar" in its files directory and flags
		// customAvatar; both are awaited because the save does not finish within the click.
		final File saved = new File(activity.getFilesDir(), "arsoccer_avatar");
		Phone.waitFor("the saved avatar", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return saved.isFile() && ApplicationManager.playerDescriptor.customAvatar;
			}
		});
		Bitmap avatar = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.avatarImage)).getDrawable()).getBitmap();
		// The 400 by 300 picture comes out 256 by 256.
		assertEquals(256, avatar.getWidth());
		assertEquals(256, avatar.getHeight());
		// The profile button on the main menu shows the very same bitmap as the profile screen.
		assertEquals(avatar, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.btnProfile)).getDrawable()).getBitmap());

		Phone.waitFor("the uploaded avatar", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return server.avatar(Utilities.getUUID()) != null;
			}
		});
		// The server holds, under this device's UUID, exactly the bytes of the saved file.
		assertArrayEquals(Files.readAllBytes(saved.toPath()), server.avatar(Utilities.getUUID()));
	}

	@Test
	public void anAvatarThatCouldNotBeUploadedIsSentAtTheNextStart() throws Exception
	{
		// The server is started and stopped at once, so it is not running when setAvatar is called
		// just below.
		GameServer.start().stop();
		ApplicationManager.playerDescriptor.setAvatar(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		final CountDownLatch tried = new CountDownLatch(1);
		// AsyncTask's serial executor runs its tasks one at a time in the order queued, so once
		// this task opens the latch, every task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				tried.countDown();
			}
		});
		tried.await();
		// Runs whatever the background work posted back to the main thread before the flag is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// The "avatarUpdated" flag is still false, which leaves the avatar pending.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("avatarUpdated", false));

		final GameServer server = GameServer.start();
		// A second launch, now with a running server, must send the pending avatar without any
		// user action.
		Phone.launch();
		Phone.waitFor("the avatar sent at the next start", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return server.avatar(Utilities.getUUID()) != null;
			}
		});
		server.stop();
	}

	/**
	 * Polls the top bar's totalCoins text until it equals the given string, for example "3000".
	 */
	private void waitForCoins(final String coins) throws Exception
	{
		Phone.waitFor(coins + " coins", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return Phone.text(activity.getWindow().getDecorView(), R.id.totalCoins).equals(coins);
			}
		});
	}

	@Test
	public void storeAddsCoinsAndTheFreeOptionOnlyOnceAnHour() throws Exception
	{
		activity.findViewById(R.id.btnMainCoins).performClick();
		View store = Phone.latestPopup();
		// buyCoins2 shows a dialog while the purchase runs; the balance goes from the starting
		// 1000 to 3000, and the dialog is gone once it has.
		store.findViewById(R.id.buyCoins2).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitForCoins("3000");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		activity.findViewById(R.id.moreCoinsButton).performClick();
		// buyCoins1 is the free option: 3000 becomes 3500.
		Phone.latestPopup().findViewById(R.id.buyCoins1).performClick();
		waitForCoins("3500");

		activity.findViewById(R.id.moreCoinsButton).performClick();
		final View again = Phone.latestPopup();
		// Right after taking the free option, its button counts down; the text starts with get_in
		// then " 59:", meaning less than an hour but more than 59 minutes remain.
		Phone.waitFor("the countdown on the free option", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return Phone.text(again, R.id.buyCoins1).startsWith(activity.getString(R.string.get_in) + " 59:");
			}
		});
		// Tapping the free option during the countdown shows the no_free alert with the same
		// countdown, and the balance stays at 3500.
		again.findViewById(R.id.buyCoins1).performClick();
		Phone.waitFor("the no-free alert", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(activity.getString(R.string.no_free) + " 59:"));
		assertEquals(3500, ApplicationManager.playerDescriptor.points);
	}

	@Test
	public void instructionsCycleTheirPagesAndTheTickIsRemembered() throws Exception
	{
		activity.findViewById(R.id.btnPlay).performClick();
		Phone.waitForScreen(activity, FragmentSelectGame.class);
		View select = Phone.screen(activity).getView();

		// Opened from this button, the instructions hide their checkbox and start on explain_1,
		// then turn to explain_2 by a timer.
		select.findViewById(R.id.instructionsButton).performClick();
		final View instructions = Phone.latestPopup();
		assertEquals(View.INVISIBLE, instructions.findViewById(R.id.checkBox1).getVisibility());
		assertEquals(activity.getString(R.string.explain_1), Phone.text(instructions, R.id.instuctionsTextView));
		Phone.waitFor("the second page", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return Phone.text(instructions, R.id.instuctionsTextView).equals(activity.getString(R.string.explain_2));
			}
		});
		// Once saveBtn closes the popup, the page must stop turning: the text is the same after
		// 2.5 s, and staysUp also fails if a timer thread crashes meanwhile.
		instructions.findViewById(R.id.saveBtn).performClick();
		String lastPage = Phone.text(instructions, R.id.instuctionsTextView);
		Phone.staysUp(2500);
		assertEquals(lastPage, Phone.text(instructions, R.id.instuctionsTextView));

		// Before a random two-player match, the instructions popup comes up again; ticking its
		// checkbox and saving stores "dontShowInstructions" and goes on to FragmentSetupGame.
		select.findViewById(R.id.btnRandom2).performClick();
		View beforeMatch = Phone.latestPopup();
		((CheckBox) beforeMatch.findViewById(R.id.checkBox1)).setChecked(true);
		beforeMatch.findViewById(R.id.saveBtn).performClick();
		Phone.waitForScreen(activity, FragmentSetupGame.class);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("dontShowInstructions", false));

		Phone.screen(activity).getView().findViewById(R.id.cancelBtn).performClick();
		Phone.waitForScreen(activity, FragmentMainMenu.class);
		activity.findViewById(R.id.btnPlay).performClick();
		Phone.waitForScreen(activity, FragmentSelectGame.class);
		Phone.screen(activity).getView().findViewById(R.id.btnRandom2).performClick();
		Phone.waitForScreen(activity, FragmentSetupGame.class);
		// On the second try no new popup was opened, so the latest popup is still the earlier one:
		// the tick skipped the instructions.
		assertTrue(beforeMatch == Phone.latestPopup());
		// Ends the test with the PhotonController singleton disconnected.
		PhotonController.getInstance().disconnect(false);
	}
}

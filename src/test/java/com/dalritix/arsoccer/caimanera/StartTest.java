/*
 * Checks the launch path: the app reaches the main menu with the default name "Player" and 1000
 * coins, and leaving it while the logo or the splash is up lets no timer crash any thread
 * afterwards.
 */
package com.dalritix.arsoccer.caimanera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalritix.arsoccer.caimanera.fragments.FragmentSplashScreen;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherReachesMainMenuWithPlayerInTopBar() throws Exception
	{
		MainMenuActivity activity = Phone.startToMainMenu();

		assertEquals("Player", Phone.text(activity.getWindow().getDecorView(), R.id.textUserName));
		assertEquals("1000", Phone.text(activity.getWindow().getDecorView(), R.id.totalCoins));
	}

	@Test
	public void leavingDuringTheLogoOrTheSplashCrashesNothing() throws Exception
	{
		Phone.launch();
		// One second of main looper time in, the activity is left before the main menu is reached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Phone.leave();
		// staysUp fails if any thread throws while the remaining timers fire.
		Phone.staysUp(3500);

		MainMenuActivity activity = Phone.launch();
		Phone.waitForScreen(activity, FragmentSplashScreen.class);
		Phone.leave();
		Phone.staysUp(1500);
	}
}

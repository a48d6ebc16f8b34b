package com.dalritix.arsoccer.caimanera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;



import com.dalritix.arsoccer.caimanera.fragments.FragmentMainMenu;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a phone does and waits on its timers, which run in real time. */
public class Phone
{
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	public static Fragment screen(FragmentActivity activity)
	{
		return activity.getSupportFragmentManager().findFragmentById(R.id.mainActivityFrameContainer);
	}

	public static void waitForScreen(final FragmentActivity activity, final Class<? extends Fragment> screen) throws Exception
	{
		waitFor(screen.getSimpleName(), new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return screen.isInstance(screen(activity)) && screen(activity).getView() != null;
			}
		});
	}

	public static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static View latestPopup()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static ActivityController<MainMenuActivity> launched;

	/** Launches the launcher activity. */
	public static MainMenuActivity launch()
	{
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		launched = Robolectric.buildActivity(MainMenuActivity.class).setup();
		return launched.get();
	}

	/** Launches the launcher activity and waits through the logo and the splash to the main menu. */
	public static MainMenuActivity startToMainMenu() throws Exception
	{
		final MainMenuActivity activity = launch();
		waitForScreen(activity, FragmentMainMenu.class);
		return activity;
	}

	/** The user leaves the app: the launched activity is paused, stopped and destroyed. */
	public static void leave()
	{
		launched.pause().stop().destroy();
	}

	/** Lets the app's timers run for a while, failing if any of its threads crashes meanwhile. */
	public static void staysUp(long millis) throws Exception
	{
		final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable crash)
			{
				crashes.add(crash);
			}
		});
		try
		{
			long end = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < end)
			{
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(20);
			}
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		if (!crashes.isEmpty())
			throw new AssertionError("the app crashed", crashes.get(0));
	}
}

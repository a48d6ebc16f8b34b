package com.dalritix.arsoccer.caimanera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.dalritix.arsoccer.caimanera.game.GameDescriptor;
import com.dalritix.arsoccer.caimanera.game.PlayerDescriptor;
import com.qualcomm.QCARUnityPlayer.QCARPlayerSharedActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Application-wide state shared by the activity, fragments and popups: the current activity, the
 * player and game descriptors, the Unity player, and the music and sound effects settings.
 */
public class ApplicationManager
{
	private static Context _context;
	private static Activity _currentActivity;
	static MediaPlayer music;

	public static PlayerDescriptor playerDescriptor;
	public static GameDescriptor gameDescriptor;
	public static UnityPlayer unityPlayer;
	public static QCARPlayerSharedActivity qcarSharedActivity;
	public static DisplayMetrics metrics;

	public static boolean playMusic = true;
	public static boolean playEffects = true;

	public static void initialize(Activity activity)
	{
		_context = activity.getApplicationContext();
		_currentActivity = activity;
		metrics = activity.getResources().getDisplayMetrics();
	}

	public static Context getContext()
	{
		return _context;
	}

	public static Activity getCurrentActivity()
	{
		return _currentActivity;
	}

	/**
	 * Starts the looping background music while playMusic is on, and stops it otherwise.
	 */
	public static void updateMusic()
	{
		if (playMusic && music == null)
		{
			music = MediaPlayer.create(_context, R.raw.bksound);
			if (music != null)
			{
				music.setLooping(true);
				music.start();
			}
		}
		else if (!playMusic)
		{
			stopMusic();
		}
	}

	public static void stopMusic()
	{
		if (music != null)
		{
			music.stop();
			music.release();
			music = null;
		}
	}

	public static void toggleMusic()
	{
		playMusic = !playMusic;
		updateMusic();
	}

	public static void toggleEffects()
	{
		playEffects = !playEffects;
	}

	/**
	 * Plays a short sound once, only while the effects are on.
	 */
	public static void playEffect(int rawId)
	{
		if (!playEffects)
			return;

		MediaPlayer effect = MediaPlayer.create(_context, rawId);
		if (effect != null)
		{
			effect.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					mp.release();
				}
			});
			effect.start();
		}
	}

	/**
	 * Offers the store's page of this app. When forced, going to the store is the only way out,
	 * and the app closes.
	 */
	public static void newVersionAvailable(final boolean force)
	{
		final Activity activity = _currentActivity;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(R.string.new_version_caption)
			.setMessage(force ? R.string.new_version_content_force : R.string.new_version_content_no_force)
			.setCancelable(!force)
			.setPositiveButton(R.string.go_to_store, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
					if (force)
						activity.finish();
				}
			});

		if (!force)
			builder.setNegativeButton(R.string.cancel, null);

		builder.show();
	}
}

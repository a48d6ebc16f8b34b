/*
 * Stand-in for the Unity engine's player view, which is not rebuilt here: a plain FrameLayout with
 * the members the app calls. The match itself is the engine's part; in a run or test the host plays
 * it through the shared preferences.
 */
package com.unity3d.player;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	private final Bundle settings = new Bundle();

	public UnityPlayer(Context context)
	{
		super(context);
	}

	public Bundle getSettings()
	{
		return settings;
	}

	public void init(int glesMode, boolean trueColor8888)
	{
	}

	public void resume()
	{
	}

	public void pause()
	{
	}

	public void windowFocusChanged(boolean hasFocus)
	{
	}

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
	}
}

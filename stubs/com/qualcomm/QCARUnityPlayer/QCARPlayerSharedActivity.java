/*
 * Stand-in for Vuforia's shared activity of the Unity player, which is not rebuilt here: onCreate
 * hands straight on to the initializer, as the engine does once it is ready.
 */
package com.qualcomm.QCARUnityPlayer;

import android.app.Activity;

public class QCARPlayerSharedActivity
{
	public interface IUnityInitializer
	{
		void InitializeUnity();
	}

	public void onCreate(Activity activity, int glesMode, IUnityInitializer initializer)
	{
		initializer.InitializeUnity();
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}
}

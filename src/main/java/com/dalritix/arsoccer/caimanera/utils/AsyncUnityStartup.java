/*
 * Creates the Unity player and its QCAR shared activity once, and reports completion or failure to
 * a splash screen listener. doInBackground only posts the work to the current activity's UI thread
 * and returns at once, so all creation happens on the UI thread. When the QCAR activity calls back
 * InitializeUnity, the player is initialized and onUnityInitialized is sent.
 */
package com.dalritix.arsoccer.caimanera.utils;

import android.os.AsyncTask;

import com.qualcomm.QCARUnityPlayer.QCARPlayerSharedActivity;
import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.fragments.FragmentSplashScreen;
import com.unity3d.player.UnityPlayer;

public class AsyncUnityStartup extends AsyncTask<Integer, Integer, Integer>
{
	private FragmentSplashScreen.SplashScreenListener _listener;
	
	public AsyncUnityStartup(FragmentSplashScreen.SplashScreenListener listener)
	{
		_listener = listener;
	}
	
	@Override
	protected Integer doInBackground(Integer... params)
	{
		ApplicationManager.getCurrentActivity().runOnUiThread(new Runnable()
		{			
			@Override
			public void run()
			{
		        try
		        {
		        	// If a player already exists, nothing is created and the listener is not
		        	// called.
		        	if(ApplicationManager.unityPlayer == null)
		        	{
						ApplicationManager.unityPlayer = new UnityPlayer(ApplicationManager.getCurrentActivity());
						// GLES mode from the player's settings, 1 when unset; the same value goes
						// to QCAR and to init.
						final int mode = ApplicationManager.unityPlayer.getSettings().getInt("gles_mode", 1);
						
						ApplicationManager.qcarSharedActivity = new QCARPlayerSharedActivity();
						ApplicationManager.qcarSharedActivity.onCreate(ApplicationManager.getCurrentActivity(),  mode, new QCARPlayerSharedActivity.IUnityInitializer()
						{							
							@Override
							public void InitializeUnity()
							{
								ApplicationManager.unityPlayer.init(mode, false);
								
								_listener.onUnityInitialized();
							}
						});
		        	}
		        }
		        catch(OutOfMemoryError me)
		        {
		        	// Error id 1 marks running out of memory and 0 any other exception; both reach
		        	// the listener on the UI thread.
		        	onUnityError(1, me.getLocalizedMessage());
		        }
		        catch(Exception ex)
		        {
		        	onUnityError(0,ex.getLocalizedMessage());
		        }   
			}
		});
		
		return null;
	}		
		
	private void onUnityError(int errorId, String strError)
	{
		_listener.onUnityError(errorId, strError);	        
	}
}

/*
 * Embeds a shared Unity player, together with its QCAR wrapper, in a fragment and talks to it
 * through the app's private SharedPreferences. The first view creation builds the player and the
 * QCAR activity and attaches the player once Unity has initialized. Later creations move the
 * existing player into the new layout. Each attach writes the match and player init strings to
 * preferences, clears MATCH_STATUS and MATCH_COMMAND, and starts a thread that polls those keys
 * every half second. A finished-match status goes to the game descriptor, while a QUIT command or
 * an unparsable value pauses Unity, reports to the listener Activity and ends the poll.
 */
package com.dalritix.arsoccer.caimanera.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qualcomm.QCARUnityPlayer.QCARPlayerSharedActivity;
import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.R;
import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FragmentUnityContainer extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The host Activity implements this to learn that the game ended; result is the raw preference
	 * value that ended it.
	 */
	public interface UnityContainerListener {
		public void onGameFinished(String result);
	}

	boolean initUnity = false;
	private String gameInit;
	private String playerInit;
	
	private View v;
	
	/**
	 * Shared by the init writes, the status resets and the poll thread, all on the package-named
	 * private preferences file.
	 */
	final SharedPreferences sharedPref;

	private UnityContainerListener m_listener = null;

	public FragmentUnityContainer() {

		// Takes the context from ApplicationManager because no Activity is attached while the
		// constructor runs.
		sharedPref = ApplicationManager.getContext().getSharedPreferences(
				ApplicationManager.getContext().getPackageName(), Context.MODE_PRIVATE);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.fragment_unity_container,null);

		gameInit = ApplicationManager.gameDescriptor.getGameInitString();
		playerInit = ApplicationManager.gameDescriptor.getPlayerInitString();

		
		Log.d("ARSoccerWC","MATCH_PROPERTIES:" + gameInit);
		Log.d("ARSoccerWC","PLAYER_PROPERTIES:" + playerInit);

		// The player and QCAR activity are held in static ApplicationManager fields, so only the
		// first creation initializes them; later views reuse them.
		if (ApplicationManager.unityPlayer == null) {

			ApplicationManager.unityPlayer = new UnityPlayer(getActivity()); 

			// Falls back to mode 1 when "gles_mode" is absent, and the same mode goes to both QCAR
			// and unityPlayer.init.
			final int mode = ApplicationManager.unityPlayer.getSettings().getInt("gles_mode", 1); 
			ApplicationManager.qcarSharedActivity = new QCARPlayerSharedActivity();
			
			ApplicationManager.qcarSharedActivity.onCreate(getActivity(),
				mode,
				new QCARPlayerSharedActivity.IUnityInitializer() {
					@Override
					public void InitializeUnity() {
						ApplicationManager.unityPlayer.init(mode, false);
						// Called from the initializer callback so the player is attached only
						// after Unity has been initialized.
						addViewToLayout(v);
					}
				});


		} else {
			addViewToLayout(v);
		}
		return v;
	}
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the Activity doesn't implement the interface, m_listener stays null, and finishThis
		// then pauses Unity without detaching it or reporting the result.
		if (activity instanceof UnityContainerListener) {
			m_listener = (UnityContainerListener) activity;
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();

		ApplicationManager.qcarSharedActivity.onResume();
		ApplicationManager.unityPlayer.resume(); 
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		// Runs on its own thread so onPause returns without waiting for Unity and QCAR to pause.
		Thread unityThread = new Thread(new Runnable() {

			@Override
			public void run() {
				ApplicationManager.unityPlayer.pause();
				ApplicationManager.qcarSharedActivity.onPause();
			}
		});
		unityThread.start();
	}
	
	@Override
	public void onDetach (){
		super.onDetach();

		UnityPlayer.UnitySendMessage("UnityAndroidFileBridge", "Restart", "");
	}



	private void startUnity(){
		
		// The resume calls below run at once, but the init strings are written only after a
		// one-second delay on the timer thread.
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			
			@Override
			public void run() {
				SharedPreferences.Editor editor = sharedPref.edit(); 
				editor.putString("PLAYER_PROPERTIES", playerInit);
				editor.putString("MATCH_PROPERTIES", gameInit);

				
				editor.commit();
			}
		}, 1000);
		
		ApplicationManager.qcarSharedActivity.onResume();
		ApplicationManager.unityPlayer.resume(); 

	}

	private void removeViewFromLayout(final View v){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ApplicationManager.unityPlayer.getParent() != null && ApplicationManager.unityPlayer.getParent() instanceof FrameLayout)
					((FrameLayout) ApplicationManager.unityPlayer.getParent()).removeView(ApplicationManager.unityPlayer);
			}
		});
	}
	private void addViewToLayout(final View v){
		View frameView = v;
		// With a null argument it falls back to the fragment's current root view; the container
		// lookup runs on the calling thread.
		if (frameView==null) frameView = getView();

		final FrameLayout container = (FrameLayout) frameView.findViewById(R.id.unity_container);

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A view can have only one parent, so the player is removed from any earlier
				// FrameLayout before it is added here.
				if (ApplicationManager.unityPlayer.getParent() != null && ApplicationManager.unityPlayer.getParent() instanceof FrameLayout)
					((FrameLayout) ApplicationManager.unityPlayer.getParent()).removeView(ApplicationManager.unityPlayer);

				FrameLayout.LayoutParams ulp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				// Index 0 places the player beneath the container's other children.
				container.addView(ApplicationManager.unityPlayer, 0, ulp);

				ApplicationManager.qcarSharedActivity.onResume();

				ApplicationManager.unityPlayer.windowFocusChanged(true);
				ApplicationManager.unityPlayer.resume(); 

				// Runs on every attach, so each reattach registers again and starts another
				// polling thread.
				waitForQuit();
			}
		});

		//METEMOS LOS PARAMETROS DE INICIALIZACION VIA PREFERENCES
		startUnity();
	}

	// Polls the preferences written by Unity for match status and commands
	private void waitForQuit(){

		sharedPref.registerOnSharedPreferenceChangeListener(this);

		SharedPreferences.Editor ed = sharedPref.edit();

		// Clearing both keys first keeps leftover values from an earlier match from being acted
		// on.
		ed.putString("MATCH_STATUS", "");
		ed.putString("MATCH_COMMAND", "");

		ed.commit();
		
		Thread t = new Thread(){
			public void run(){

				boolean run = true;

				// Status is checked before command, so when both are set the command waits for a
				// later pass. Each handled key is blanked so it isn't processed twice, and the
				// loop stops once processUnityCommand returns false.
				while(run)
				{
					try {
						Thread.sleep(500);

						String unityResult = sharedPref.getString("MATCH_STATUS", "");
						String unityCommand = sharedPref.getString("MATCH_COMMAND", "");

						if (!unityResult.equalsIgnoreCase("")){
							Log.d("ARSoccerWC", "MATCH_STATUS:" + unityResult);

							run = processUnityCommand(unityResult);

							SharedPreferences.Editor e = sharedPref.edit();
							e.putString("MATCH_STATUS", "");
							e.commit();
						}
						else if (!unityCommand.equalsIgnoreCase("")){
							Log.d("ARSoccerWC", "MATCH_COMMAND:" + unityCommand);

							run = processUnityCommand(unityCommand);

							SharedPreferences.Editor e = sharedPref.edit();
							e.putString("MATCH_COMMAND", "");
							e.commit();
						}

					} catch (Exception e) {
						// Any exception, including an interrupted sleep, ends the poll for good.
						Log.e("ARSoccerWC", "LA CAGADA");
						break;
					}
				}
			}  
		};

		t.start();

	}


	public void requestQuitGame() {
		UnityPlayer.UnitySendMessage("GameManager", "requestExitGame","");
	}

	/**
	 * Returns true to keep polling and false to stop. For example, {"STATUS":"MATCH_FINISHED"}
	 * calls gameFinished and returns true, {"COMMAND":"quit"} matches case-insensitively and
	 * returns false, and text that won't parse as JSON also goes to finishThis.
	 */
	private boolean processUnityCommand(String unityCommand){
Log.d("ARSoccerWC", "PROCESS UNITY COMMAND:" + unityCommand);
		try{
			if (unityCommand==null || unityCommand.isEmpty())
				return true;

			JSONObject resultObject = new JSONObject(unityCommand);

			if ((resultObject.has("STATUS") && resultObject.getString("STATUS").equalsIgnoreCase("MATCH_FINISHED"))){
				ApplicationManager.gameDescriptor.gameFinished(resultObject);
			}
			else if (resultObject.has("COMMAND") && resultObject.getString("COMMAND").equalsIgnoreCase("QUIT")){
				return finishThis(unityCommand);
			}
			else{
				return true;
			}
		}
		catch(Exception e){
Log.d("ARSoccerWC", "SALIENDO POR " + e.getLocalizedMessage());
			return finishThis(unityCommand);
		}
		
		return true;
	}

	/**
	 * Returns false immediately so the poll loop stops. The pause and the listener callback follow
	 * 100 ms later on a timer thread, and the view removal is posted to the UI thread.
	 */
	private boolean finishThis(final String finishReason) {

		Timer t = new Timer();
		t.schedule(new TimerTask() {
			
			@Override
			public void run() {

				ApplicationManager.qcarSharedActivity.onPause();
				ApplicationManager.unityPlayer.pause();
				
				if (m_listener!=null) {
					removeViewFromLayout(v);
					m_listener.onGameFinished(finishReason);				
				}
			}
		}, 100);
		
		
		return false;
	}

	/**
	 * Left empty; the poll thread reads the keys instead of this callback.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	                                      String key) {
	}
	
}

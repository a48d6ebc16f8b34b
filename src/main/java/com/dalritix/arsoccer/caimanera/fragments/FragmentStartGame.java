/*
 * Pre-match screen that lists home and visitor players in two lists with a spinning wait image,
 * and opens StartGamePopup after TIME_TO_START_GAME milliseconds. The fragment is the listener for
 * both StartGamePopup and BetPopup. When the bet dialog closes, a one-second countdown from 5 runs
 * on its own thread and then asks the host activity to start the game. When StartGamePopup reports
 * a start, it is forwarded to the host at once.
 */
package com.dalritix.arsoccer.caimanera.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.R;
import com.dalritix.arsoccer.caimanera.popups.BetPopup;
import com.dalritix.arsoccer.caimanera.popups.StartGamePopup;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

import java.util.Timer;
import java.util.TimerTask;

public class FragmentStartGame
	extends Fragment
	implements BetPopup.BetListener , StartGamePopup.StartGamePopupListener
{

	public static interface StartGameListener {
		public void onStartGame();
	}

	/**
	 * The host activity, set only when it implements StartGameListener.
	 */
	private StartGameListener	m_listener;
	private Animation			scaleAnimation;
    private TextView 			_tv;
    private TextView 			_goalsToWin;
	/**
	 * The timer created when the bet dialog closes; the countdown thread cancels it once it
	 * reaches "go".
	 */
	private Timer 				t;
	/**
	 * Shared by onBetDialogClosed and the countdown thread. The number shown is counter + 1.
	 */
	private int 				counter;
	/**
	 * Delay in milliseconds before the start popup opens.
	 */
	private int 				TIME_TO_START_GAME 			= 5000;
	private ImageView			waitSpinImageView;
	private View	 			_view;
	
	public FragmentStartGame()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_game_start, null);
		_tv = (TextView) v.findViewById(R.id.timeCounter);
		scaleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_2_to_1);

		ListView lv = (ListView) v.findViewById(R.id.listView1);
		lv.setDivider(null);
		PlayerRowAdapter prad = new PlayerRowAdapter(getActivity());
		// Both lists use the same adapter class; listType alone selects the home or visitor
		// roster.
		prad.listType = PlayerRowAdapter.LIST_HOME;
		lv.setAdapter(prad);

		ListView lv2 = (ListView) v.findViewById(R.id.listView2);
		lv2.setDivider(null);
		PlayerRowAdapter pr = new PlayerRowAdapter(getActivity());
		pr.listType = PlayerRowAdapter.LIST_VISITOR;
		lv2.setAdapter(pr);

		waitSpinImageView = (ImageView) v.findViewById(R.id.waitImageView);
		waitSpinImageView.startAnimation(AnimationUtils.loadAnimation(ApplicationManager.getContext(), R.anim.rotate_indefinitely_ccw_fast));
		
		// A local timer, separate from the field t, so the countdown's t.cancel() does not affect
		// this delayed popup.
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run()
			{
				showStartDialog(v);
			}
		}, TIME_TO_START_GAME);

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if (activity instanceof StartGameListener) {
			m_listener = (StartGameListener) activity;
		}
	}

	private void showStartDialog(final View view)
	{
		final Activity activity = getActivity();
		// A screen left before the delay ends has nothing to start.
		if (activity == null)
			return;
		// A null view falls back to the fragment's own root view.
		final View v = (view == null ? getView() : view);
		final FragmentStartGame game = this;
		
		// The popup is built on the UI thread because this method is called from a Timer thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				new StartGamePopup(activity,	v, game);				
			}
		});
	}

	/**
	 * Builds BetPopup on the UI thread with this fragment as its listener, so closing it starts
	 * the countdown.
	 */
	private void showBetDialog(final View view)
	{			
		final Activity activity = getActivity();
		final View v = (view == null ? getView() : view);
		final FragmentStartGame game = this;
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				new BetPopup(activity,	v, game, null);				
			}
		});
	}
 
	
	private void updateCounter(final String value)
	{
		// Posted to the UI thread because the countdown runs on its own thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				_tv.setText( value );
			}
		});
	}

	/**
	 * Starting from counter 5, the display goes "5", "4", "3", "2", "1", then the localized "go",
	 * one second apart. At "go" counter is -1, so the loop stops and the timer is cancelled. After
	 * one more sleep the listener is told to start.
	 */
	private void RunAnimation(){
		 Thread animationActivity = new Thread() {
			  @Override
			  public void run() {
			    boolean animationRunning = true;
			    while (animationRunning) {
					 counter-=1;		
					 Log.d("ARSoccerWC", "SETTING TIME IN "  + (counter + 1));
					 String value = String.valueOf(counter + 1);
					 if (counter < 0 )
					 {
						 animationRunning = false;
						 t.cancel();
						 value = Utilities.getLocalizedString(R.string.go);
					 }
					  updateCounter(value);
				     	
					  try {		      		  
					      Thread.sleep(1000);
					  } catch (Exception e) {
					      // An interrupted sleep ends the loop early; the game then starts only if
					      // the count had already reached "go".
					      animationRunning = false;
					  }
	
			    }
			    if (m_listener != null && counter == -1)
		        {
			    	m_listener.onStartGame(); 
		        }	
			  
			  }
			};
			animationActivity.start();
	}
	
	@Override
	public void onBetDialogClosed() {
		// A counter of 5 yields five numbered seconds before "go".
		counter = 5;

		t = new Timer();		
		t.schedule(new TimerTask() {
			 @Override
			public void run()
			 {
				RunAnimation();
			 }
		}, 500);
	}

	
	@Override
	public void onStartGame() {		
		// A start reported by the popup skips the countdown and goes straight to the host.
		m_listener.onStartGame();
	}

	
}

/*
 * Shows a full-screen countdown popup before a match and tells a listener when it closes. The
 * constructor inflates and shows the popup, fills in the goals needed to win, beeps, and starts a
 * timer that calls updateTimer once a second on a timer thread. updateTimer counts down and posts
 * each text change, and the final dismiss, to the UI thread. Dismissing the popup, whether the
 * count ends or the user backs out, cancels the timer and calls onStartGame half a second later.
 */
package com.dalritix.arsoccer.caimanera.popups;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.R;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

import java.util.Timer;
import java.util.TimerTask;

public class StartGamePopup
{
	private TextView counterTextView, 
					 goalsToWinTextView;
	
	private int _actualCounter;
	
	/**
	 * Seconds shown first; with one-second ticks the popup reads 5, 4, 3, 2, 1, then the go text,
	 * and closes on the sixth tick.
	 */
	private final int COUNTER_START = 5;
	
	private Activity _activity;
	
	private View _view;
	
	PopupWindow popupWindow;
	
	private StartGamePopupListener _listener;
	
	Timer counterTimer;
	
	public StartGamePopup( Activity context, View view, StartGamePopupListener listener)
	{
		_activity = context;
		_view = view;
		
		// The popup covers the full screen size returned by the utility.
		Point pt = Utilities.getScreenSize();
		int width = pt.x;
		int height = pt.y;
		
	    LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View popupView = inflater.inflate(R.layout.fragment_startgame_counter_popup, null, false);
	    	    	    
	    // The last argument makes the popup focusable, so it receives the back key and can be
	    // dismissed by it.
	    popupWindow = new PopupWindow(
	    		popupView, 
	      width,
	      height,
	      true);
	          
	    popupWindow.setAnimationStyle(R.style.PopupAnimation);
	     
	    popupWindow.showAtLocation(_view, Gravity.CENTER, 0, 0);

	    counterTextView = (TextView)popupView.findViewById(R.id.counterTextView);
	    goalsToWinTextView = (TextView)popupView.findViewById(R.id.goalsTextView);	    
	    counterTextView.setText(String.valueOf(COUNTER_START));
	    goalsToWinTextView.setText(String.valueOf(ApplicationManager.gameDescriptor.getMaxGoalsForGame()));
	    
	    _listener = listener;	
	    _actualCounter = COUNTER_START;
	    	    
	    popupWindow.setOnDismissListener(new OnDismissListener()
	    {
			@Override
			public void onDismiss()
			{				
				// Dismissed early, with back, the count stops too.
				counterTimer.cancel();
				// onStartGame runs 500 ms after dismissal on this Timer's own thread, not on the
				// UI thread.
				Timer t = new Timer();
				t.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
				    	if(_listener != null)
				    	{
				    		_listener.onStartGame();
				    	}						
					}
				}, 500);
			}
		});
	    
	    counterTimer = new Timer();
	    // The first tick comes after one second, then one every second, each on the timer thread.
	    counterTimer.schedule( new TimerTask()
	    {
			
			@Override
			public void run()
			{
				updateTimer();
			}
		}, 1000, 1000);
	    
	    ApplicationManager.playEffect(R.raw.beep);
	}
	
	private void updateTimer()
	{
		// The count drops before it is shown, so the first tick turns 5 into 4.
		_actualCounter--;
		
		final String cval;
		
		if (_actualCounter > 0)
		{
			cval = String.valueOf(_actualCounter);
			ApplicationManager.playEffect(R.raw.beep);
		}
		else
		{
			cval = Utilities.getLocalizedString(R.string.go);
			
			// Zero shows the go text and whistles; only the next tick, at -1, stops the timer and
			// dismisses, so the go text stays up for one second.
			if (_actualCounter < 0)
			{
				counterTimer.cancel();
				_activity.runOnUiThread(new Runnable()
				{					
					@Override
					public void run()
					{
						popupWindow.dismiss();
					}
				});		
				
				return;//we have finished counter
			}
			else
			{
				ApplicationManager.playEffect(R.raw.whistle);
			}
		}
						
		// TextView changes must happen on the UI thread, so the computed text is posted there.
		_activity.runOnUiThread(new Runnable()
		{		
			@Override
			public void run()
			{
				counterTextView.setText(cval);
			}
		});		
	}	
	
	public interface StartGamePopupListener
	{
		void onStartGame();
	}
}

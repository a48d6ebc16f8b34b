/*
 * Shows a coin store popup with four purchase buttons, the first of which is free once an hour,
 * and reports the chosen amount to a listener. The constructor sizes the window to 90 percent of
 * the display, routes every button to onClick and starts a one-second timer. That timer refreshes
 * the free button's countdown from the last claim time kept in shared preferences. onClick tells
 * the listener the option at once, shows a progress bar, and two seconds later reports the points
 * and closes the popup through done. The close button, or any view that is not an option, just
 * dismisses.
 */
package com.dalritix.arsoccer.caimanera.popups;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.ProgressBar;
import com.dalritix.arsoccer.caimanera.R;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class StorePopup implements OnClickListener
{
	public interface StoreListener
	{
		public void onPointsAdded(int points);
		public void onOptionSelected(int option);
	}
	
	private StoreListener _listener;
	
	/**
	 * Minutes between free claims; getTimeUntilFree turns this into 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private static final int NEXT_FREE_INTERVAL = 60; 
	
	/**
	 * Each option value is also the point amount passed to onPointsAdded; BUY_NONE marks a click
	 * on no option.
	 */
	public static int BUY_NONE = -1;
	public static int BUY_OPTION_1 = 500;
	public static int BUY_OPTION_2 = 2000;
	public static int BUY_OPTION_3 = 5000;
	public static int BUY_OPTION_4 = 10000;
    
	private Button closeBtn;
	
	private Button btnOption_1;
	private Button btnOption_2;
	private Button btnOption_3;
	private Button btnOption_4;
	
	private PopupWindow popupWindow;
	private TextView captionView;
	
	private Activity _activity;	
	private View _view;
	
	private int pointsRequested;

	private Timer t;
	
	public StorePopup(Activity context, final View view, StoreListener listener)
	{
		this(context, view, listener, Utilities.getLocalizedString(R.string.get_more_coins));		
	}

	@SuppressLint("NewApi")
	public StorePopup(Activity context, final View view, StoreListener listener, String caption)
	{
		_activity = context;
		_view = view;
		_listener = listener;

	    Display display = _activity.getWindowManager().getDefaultDisplay();
	    
	    Point size = new Point();
	    
	    // Uses Display.getSize when reflection finds it; if the lookup throws, it falls back to
	    // getWidth and getHeight.
	    try
	    {
	    	display.getClass().getMethod("getSize", new Class[] { Point.class } );
		    display.getSize(size);
	    }
	    catch(Exception ex)
	    {
	    	size.x = display.getWidth();
		    size.y = display.getHeight();
	    }
    
	    // Integer math: a 1080 by 1920 display gives a 972 by 1728 popup.
	    int width = size.x * 9 / 10;
	    int height = size.y * 9 / 10;     
	    
	    LayoutInflater inflater = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View popupView = inflater.inflate(R.layout.fragment_buy_coins, null, false);
	    	    	    
	    popupWindow = new PopupWindow(
        		popupView, 
          width,
          height,
          true);
          
	    popupWindow.setAnimationStyle(R.style.PopupAnimation);
	            
	    popupWindow.showAtLocation(_view, Gravity.CENTER, 0, 0);
	  
	    closeBtn = (Button)popupView.findViewById(R.id.closeBtn);

	    closeBtn.setOnClickListener(this);	 
	    btnOption_1 = (Button)popupView.findViewById(R.id.buyCoins1);
	    btnOption_2 = (Button)popupView.findViewById(R.id.buyCoins2);
	    btnOption_3 = (Button)popupView.findViewById(R.id.buyCoins3);
	    btnOption_4 = (Button)popupView.findViewById(R.id.buyCoins4);
	    btnOption_1.setOnClickListener(this);
	    btnOption_2.setOnClickListener(this);
	    btnOption_3.setOnClickListener(this);
	    btnOption_4.setOnClickListener(this);
	    t = new Timer();
	    // Runs at once and then every second, until validateFreeBtn finds the free option
	    // available and cancels this timer.
	    t.schedule(new TimerTask()
	    {
	    	@Override
	    	public void run()
	    	{
	    		validateFreeBtn();
	    	}
	    }, 0, 1000);
	    	    	    
	    captionView = (TextView)popupView.findViewById(R.id.coinsSellCaption);
	    	
	    setCaption(caption);
	    
	    pointsRequested = 0;
	}
	
	public void setCaption(int resourceId)
	{
		setCaption( Utilities.getLocalizedString(resourceId));		
	}
	
	public void setCaption(String caption)
	{
		captionView.setText(caption);		
	}		
	
	private void validateFreeBtn()
	{
		_activity.runOnUiThread(new Runnable()
		{			
			@Override
			public void run()
			{
				// The remaining time is in milliseconds; while it is positive the first button
				// shows the wait, otherwise it reads free and the refresh timer stops.
				long remain = getTimeUntilFree();
				
				if(remain > 0)
				{
					btnOption_1.setText(Utilities.getLocalizedString(R.string.get_in) + " " + Utilities.formatSeconds(remain));
				}
				else
				{
					t.cancel();
					btnOption_1.setText(R.string.free);
				}
			}
		});
	}
	
	/**
	 * Returns the milliseconds left until the free option, never below zero. With no stored claim,
	 * the default of 0 makes the elapsed time huge, so the result is 0 and the option is free. A
	 * claim 10 minutes ago leaves 3,600,000 - 600,000 = 3,000,000 ms.
	 */
	private long getTimeUntilFree()
	{
		Date d = new Date();
		long milisecondsInterval = NEXT_FREE_INTERVAL * 60 * 1000;
		long nowDate = d.getTime();
        long lastFreeDate = PreferenceManager.getDefaultSharedPreferences(_activity).getLong("lastFreeDate", 0);
      
        long diff = milisecondsInterval - (nowDate - lastFreeDate);
        
        if(diff < 0)
        	diff = 0;
                
        return diff;
	}
	
	/**
	 * Stores the current time as the last free claim; commit writes synchronously, so the next
	 * getTimeUntilFree call sees it.
	 */
	private void setLastFreeDateNow()
	{
		Date d = new Date();
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_activity);
     
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putLong("lastFreeDate", d.getTime());
        ed.commit();
	}
	
	@Override
	public void onClick(View v)
	{	
		int btnSelection = BUY_NONE;
		
		if(v == btnOption_1)
		{			
			// Checks the wait again at click time; if it is not over, an alert shows the remaining
			// time and the popup stays open.
			long freeStatus = getTimeUntilFree();
			
			if(freeStatus == 0)
			{
				// The claim time is stored before the points are granted, so a second click on
				// this button meets the full 60-minute wait.
				setLastFreeDateNow();
				
				btnSelection = BUY_OPTION_1;
			}
			else
			{
				Utilities.alert(Utilities.getLocalizedString(R.string.no_free_caption), Utilities.getLocalizedString(R.string.no_free) + " " + Utilities.formatSeconds(freeStatus));
				return;
			}		
		}
		else if(v == btnOption_2)
			btnSelection = BUY_OPTION_2;
		else if(v == btnOption_3)
			btnSelection = BUY_OPTION_3;
		else if(v == btnOption_4)
			btnSelection = BUY_OPTION_4;

    	if(btnSelection != BUY_NONE)
    	{
    		// The listener hears the option at once, before the progress bar and before the
    		// delayed onPointsAdded.
    		_listener.onOptionSelected(btnSelection);    
    		
    		pointsRequested = btnSelection;

    		ProgressBar.show(Utilities.getLocalizedString(R.string.please_wait));
    		
    		// A separate local Timer, not the field t; after 2000 ms it reports the points on its
    		// own thread and then calls done.
    		Timer t = new Timer();
    		t.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					if(_listener != null)
					{
						_listener.onPointsAdded(pointsRequested);	
					}
					
					StorePopup.this.done();
				}
			}, 2000);
    	}
    	else
    	{
    		popupWindow.dismiss();
    	}
	}	
	
	/**
	 * Hides the progress bar and dismisses on the UI thread of ApplicationManager's current
	 * activity, because it is called from a timer thread.
	 */
	private void done()
	{
		ApplicationManager.getCurrentActivity().runOnUiThread(new Runnable()
		{			
			@Override
			public void run()
			{
				ProgressBar.hide();
				popupWindow.dismiss();				
			}
		});
	}
}

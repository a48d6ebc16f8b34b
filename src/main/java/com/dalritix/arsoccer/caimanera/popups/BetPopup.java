/*
 * Shows a 250 dp square popup that deducts the player's stake from their points and then counts
 * the room's total bet up from zero over about three seconds before closing itself. The
 * constructor shows the window and schedules animateBet after 100 ms. animateBet runs a background
 * thread that pushes each counter value to the UI thread through changeImageInView. Two seconds
 * after the count ends, done dismisses the window on the UI thread and notifies the BetListener.
 */
package com.dalritix.arsoccer.caimanera.popups;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.R;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

import java.util.Timer;
import java.util.TimerTask;

public class BetPopup {

	/**
	 * 3000 ms at 8 frames per second gives 24 steps of 125 ms each.
	 */
	private int BET_ANIMATION_TIME = 3000;
	private int FPS = 8;
	
	public interface BetListener {
		void onBetDialogClosed();
	}
	
	private View _view;
	private BetListener _listener;
	private Activity _activity;
	private PopupWindow popupWindow;	
	private ImageView myBetImage;
	private boolean runThis;
	private ImageView animatedImageView;
	private TextView totalBetText;
	private TextView myBetText;

	
	public BetPopup(Activity context, View view, BetListener listener)
	{
		// Defaults the caption to the localized get_more_coins string.
		this(context, view, listener, Utilities.getLocalizedString(R.string.get_more_coins));
	}
	
	public BetPopup(Activity context, View view, BetListener listener, String caption) {	
		_activity = context;
		_view = view;
		_listener = listener;
		int width = Utilities.DpToPx(250);
		int height = width;		
		LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View popupView = inflater.inflate(R.layout.fragment_animate_bet, null, false);
		popupWindow = new PopupWindow(popupView, width, height, true);
	    popupWindow.setAnimationStyle(R.style.ScaleAnimation);
	    popupWindow.showAtLocation(_view, Gravity.CENTER, 0, 0);

	    	    
	    animatedImageView = (ImageView)popupView.findViewById(R.id.betSpinBackground);
	    totalBetText = (TextView)popupView.findViewById(R.id.totalBet);
	    myBetText = (TextView)popupView.findViewById(R.id.myTotalBetText);
	    
	    myBetText.setText(String.valueOf(ApplicationManager.gameDescriptor.gameBet));
	    
	    animatedImageView.setVisibility(View.INVISIBLE);
	    
	    // The stake is taken from the player's points as soon as the popup opens, by adding its
	    // negative.
	    ApplicationManager.playerDescriptor.addPoints(ApplicationManager.gameDescriptor.gameBet * -1);
	    
	    Timer tt = new Timer();
        tt.schedule(new TimerTask() {
            @Override
            public void run() {
                  animateBet();
                  
            }
      },100);	    
		
	}
	
	/**
	 * Posts to the current activity's UI thread because it is called from the animation thread;
	 * only the total counter is written.
	 */
	private void changeImageInView(final String betCounter, final String myBet)
	{		
		ApplicationManager.getCurrentActivity().runOnUiThread(new Runnable() {
			public void run() {
				totalBetText.setText(betCounter);
				
			}
		});
	}
	
	
	private void animateBet()
	{
		Thread animationThread = new Thread() {
			

			
			@Override
			public void run() {
				int actualBetCounter = 0;
				int actualMyBet = 0;
				int time = 0;	
				int fps_mili = 1000/FPS;
				// Integer step per frame. A total of 1200 gives 1200 / 24 = 50 per frame. Totals
				// under 24 give 0, so the counter stays at 0 until the final value is written
				// after the loop.
				int fullBetStep = ApplicationManager.gameDescriptor.totalGameBet/((BET_ANIMATION_TIME/1000)*FPS);
				int myBetStep = ApplicationManager.gameDescriptor.gameBet/((BET_ANIMATION_TIME/1000)*FPS);
				
				runThis = true;
				while(runThis)
				{

					
					changeImageInView(String.valueOf(actualBetCounter), String.valueOf(actualMyBet));
					
					actualBetCounter = actualBetCounter + fullBetStep;
					// Clamped so the last frames never show more than the total.
					if(actualBetCounter > ApplicationManager.gameDescriptor.totalGameBet)
						actualBetCounter = ApplicationManager.gameDescriptor.totalGameBet;
					
					actualMyBet = actualMyBet + myBetStep;
					if(actualMyBet > ApplicationManager.gameDescriptor.gameBet)
						actualMyBet = ApplicationManager.gameDescriptor.gameBet;
					
					try {
						Thread.sleep(fps_mili);
					} catch (Exception e) {
						runThis = false;
					}
					time += fps_mili;
					// Ends after 24 frames (24 × 125 = 3000 ms), or earlier if the sleep is
					// interrupted.
					if(time >= BET_ANIMATION_TIME)
						runThis = false;
				}
				
				// Writes the exact total so the integer rounding in the steps never leaves a short
				// final number.
				changeImageInView(String.valueOf(ApplicationManager.gameDescriptor.totalGameBet), String.valueOf(ApplicationManager.gameDescriptor.gameBet));
				Timer tt = new Timer();
		        tt.schedule(new TimerTask() {
		            @Override
		            public void run() {
		                  done();
		                  
		            }
		      },2000);		            
								
			}
		};
		
		animationThread.start();
	}
	
	private void done()
	{
		ApplicationManager.getCurrentActivity().runOnUiThread(new Runnable() {
			public void run() {
				popupWindow.dismiss();
				if(_listener != null)
					_listener.onBetDialogClosed();
			}
		});
	}
	
}

/*
 * Shows a popup at 90% of the screen that cycles through three instruction pages every two seconds
 * until it is dismissed, and can record that the user wants no more instructions. showInstructions
 * builds the window, shows page one and starts a Timer whose task calls RunAnimation. RunAnimation
 * advances the shared _explainStage on the UI thread and swaps the text, the hand image and the
 * step counter. Dismissal by any route cancels the Timer, and the close button also saves the
 * preference and notifies the InstructionsListener.
 */
package com.dalritix.arsoccer.caimanera.popups;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalritix.arsoccer.caimanera.R;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class InstructionsPopup {

	public interface InstructionsListener {
		void onInstructionsClosed();
	}
	
	private View _view;
	private InstructionsListener _listener;
	private Activity _activity;
	/**
	 * Index of the page on screen, 0 to 2; it is advanced only inside the UI-thread runnable.
	 */
	private int _explainStage;
	private ImageView _handImage;
	private CheckBox _dontShowAgain;
	private TextView instructions;
	/**
	 * Drives page changes; it is cancelled on dismiss so no task touches the views afterwards.
	 */
	Timer t;
	private ImageView _instructionsCounter;
	
	
	/**
	 * hideDontShow hides the checkbox. The box then stays unticked, so nothing is saved on close.
	 */
	public void showInstructions(Activity context, View view,  InstructionsListener listener, boolean hideDontShow) {
		
		_activity = context;
		_view = view;
		_listener = listener;
		
		Display display = _activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		
		// Display.getSize is probed by reflection; older devices fall back to getWidth/getHeight
		try {
		    display.getClass().getMethod("getSize", Point.class);
		    display.getSize(size);
		}
		catch(Exception e) {
		    size.x = display.getWidth();
		    size.y = display.getHeight();
		}
		
		// Integer arithmetic: a 1080 × 1920 screen gives a 972 × 1728 popup.
		int width = size.x*9/10;
		int height = size.y*9/10;
		
		LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Reset so each showing starts from page one.
		_explainStage = 0;
		View popupView = inflater.inflate(R.layout.fragment_instructions, null, false);
		final PopupWindow popupWindow = new PopupWindow(popupView, width, height, true);
	    popupWindow.setAnimationStyle(R.style.PopupAnimation);
	    popupWindow.showAtLocation(_view, Gravity.CENTER, 0, 0);
	  
	    instructions = (TextView)popupView.findViewById(R.id.instuctionsTextView);
	    instructions.setText(Utilities.getLocalizedString(R.string.explain_1));
	    
	    Button close = (Button)popupView.findViewById(R.id.saveBtn);
	    _handImage = (ImageView)popupView.findViewById(R.id.imageViewMobile);
	    _handImage.setVisibility(View.INVISIBLE);
	    
	    ImageView betImageView = (ImageView)popupView.findViewById(R.id.betImageView);
	    betImageView.setImageDrawable(Utilities.getDrawable(R.drawable.explain_1_digitel));
	    
	    _instructionsCounter = (ImageView)popupView.findViewById(R.id.instructionsStepImage);

	    _dontShowAgain = (CheckBox)popupView.findViewById(R.id.checkBox1);
	    if(hideDontShow)
	    	_dontShowAgain.setVisibility(View.INVISIBLE);
	    
	    t = new Timer();
	    // The first tick comes after 2000 ms and then every 2000 ms. Page one is already shown, so
	    // the first tick moves to page two.
	    t.schedule(new TimerTask() {
                @Override
                public void run() {
                      RunAnimation();
                }
          },2000, 2000);	    	
	    // However the popup goes (close, back or a touch outside), its pages stop cycling.
	    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
	    	@Override
	    	public void onDismiss() {
	    		t.cancel();
	    	}
	    });

	    close.setOnClickListener(new OnClickListener() {
        	@Override
            public void onClick(View v) {
      		  // Dismissing first triggers the dismiss listener, which already cancels the timer.
      		  popupWindow.dismiss();
      		  if(_dontShowAgain.isChecked())
        	  {
      			  SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_activity);
      			  SharedPreferences.Editor editor = sharedPref.edit();
      			  // The key dontShowInstructions is written as true only when the box is ticked;
      			  // commit writes synchronously.
      			  editor.putBoolean("dontShowInstructions", true);
				  editor.commit();
        	  }
      		  
      		 // The hand animation is cleared and the timer cancelled only when a listener is set,
      		 // just before that listener is told.
      		 if(_listener != null) {
      			_handImage.clearAnimation();
      			t.cancel();
        		_listener.onInstructionsClosed();
        	 }
            }
       });	    
	
	}
	
	public void showInstructions(Activity context, View view,  InstructionsListener listener)
	{
		showInstructions(context, view, listener, false);
	}	
		
	
    /**
     * Runs on the Timer thread, so the view changes are posted to the activity's UI thread.
     */
    private void RunAnimation() {
        _activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Wraps modulo 3, so the stages go 1, 2, 0, 1 and so on.
				_explainStage = (_explainStage + 1) % 3;
				String strInstructions = null;
				switch(_explainStage)
				{
					case 0:
						strInstructions  = Utilities.getLocalizedString(R.string.explain_1);
						// Page one hides the hand, page two shows it with its image, and page
						// three leaves it as it was and swaps its image.
						_handImage.setVisibility(View.INVISIBLE);
						_handImage.clearAnimation();
						_instructionsCounter.setImageDrawable(Utilities.getDrawable(R.drawable.one));
						break;
					case 1:
						strInstructions = Utilities.getLocalizedString(R.string.explain_2);
						_handImage.setVisibility(View.VISIBLE);
						_handImage.clearAnimation();
						_handImage.setImageDrawable(Utilities.getDrawable(R.drawable.explain_2_digitel));
						_instructionsCounter.setImageDrawable(Utilities.getDrawable(R.drawable.two));
						break;
					case 2:
						strInstructions = Utilities.getLocalizedString(R.string.explain_3);
						_instructionsCounter.setImageDrawable(Utilities.getDrawable(R.drawable.three));
						_handImage.setImageDrawable(Utilities.getDrawable(R.drawable.explain_3));
						instructions.setText(Utilities.getLocalizedString(R.string.explain_3));
						break;
				}
				instructions.setText(strInstructions);
			}
		});
            
      
    }
	
}

/*
 * Shows a full-screen settings popup whose buttons toggle the global music and effects flags, open
 * the credits or close the popup. One click handler serves every button and the popup background.
 * After each toggle, updateOnOffState reads the flags from ApplicationManager again and shows an
 * "off" mask over each disabled setting.
 */
package com.dalritix.arsoccer.caimanera.popups;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.R;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

public class SettingsPopup implements OnClickListener {
	
	public interface SettingsPopupListener {
		void onShowCredits();
		void onSharePattern();
	}
	
	private View _view;
	private SettingsPopupListener _listener;
	private Activity _activity;
	
	private View popupView;
	private ImageButton btnClose;
	private ImageButton btnMusic;
	private ImageButton btnEffects;
	private ImageButton btnCredits;
	private ImageView musicOffMask;
	private ImageView effectsOffMask;

	
	PopupWindow popupWindow;
	
	public SettingsPopup(Activity context, View view,  SettingsPopupListener listener)
	{
		_activity = context;
		_view = view;
		_listener = listener;
		Point size = Utilities.getScreenSize();
		
		LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		popupView = inflater.inflate(R.layout.fragment_settings_popup, null, false);
		popupWindow = new PopupWindow(popupView, size.x, size.y, true);
	    popupWindow.setAnimationStyle(R.style.PopupAnimation);
	    popupWindow.showAtLocation(_view, Gravity.CENTER, 0, 0);
	  
	    // The background view is itself clickable, so a tap that misses the buttons closes the
	    // popup.
	    popupView.setOnClickListener(this);
	    
	    btnClose = (ImageButton)popupView.findViewById(R.id.btnSettingsClose);
	    btnMusic = (ImageButton)popupView.findViewById(R.id.btnSettingsMusic);
	    btnEffects = (ImageButton)popupView.findViewById(R.id.btnSettingsEffects);
	    btnCredits = (ImageButton)popupView.findViewById(R.id.btnSettingsCredits);
	    musicOffMask = (ImageView)popupView.findViewById(R.id.musicOffMask);
	    effectsOffMask = (ImageView)popupView.findViewById(R.id.effectsOffMask);
	    btnClose.setOnClickListener(this);
	    btnMusic.setOnClickListener(this);
	    btnEffects.setOnClickListener(this);
	    btnCredits.setOnClickListener(this);
	    
	    // The masks are set once from the current flags before any click.
	    updateOnOffState();
	}

	/**
	 * Each mask is visible when its flag is false and hidden when it is true.
	 */
	private void updateOnOffState() {
		musicOffMask.setVisibility((ApplicationManager.playMusic) ? View.INVISIBLE : View.VISIBLE);
		effectsOffMask.setVisibility((!ApplicationManager.playEffects) ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		if(v == popupView || v == btnClose) {
			popupWindow.dismiss();
		} else if (v == btnCredits) {
			// The settings popup is closed before the listener is asked to show the credits;
			// _listener must be non-null here.
			popupWindow.dismiss();
			_listener.onShowCredits();
		} else if(v == btnMusic) {
			// The toggle changes the shared flag, and the masks are then redrawn from its new
			// value.
			ApplicationManager.toggleMusic();
			updateOnOffState();
		} else if(v == btnEffects) {
			ApplicationManager.toggleEffects();
			updateOnOffState();	
		}
	}
	
}

/*
 * Shows a full-screen credits popup whose web and email texts open external apps and whose close
 * button dismisses it. One click handler serves all three views and tells them apart by object
 * identity.
 */
package com.dalritix.arsoccer.caimanera.popups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalritix.arsoccer.caimanera.R;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

public class CreditsPopup implements OnClickListener {

	private Activity _activity;
	PopupWindow popupWindow;
	
	TextView web;
	TextView email;

	
	public CreditsPopup(Activity context, View view) {	
		_activity = context;

		// The window is sized to the whole screen as reported by Utilities.getScreenSize.
		Point p = Utilities.getScreenSize();
		int width = p.x;
		int height = p.y;	
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View popupView = inflater.inflate(R.layout.fragment_credits, null, false);
		popupWindow = new PopupWindow(popupView, width, height, true);
	    popupWindow.setAnimationStyle(R.style.ScaleAnimation);
	    popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
		
	    Button closeBtn = (Button)popupView.findViewById(R.id.closeBtn);
	    closeBtn.setOnClickListener(this);
	    
	    web = (TextView)popupView.findViewById(R.id.text_web);
	    email = (TextView)popupView.findViewById(R.id.text_email);
	    
	    web.setOnClickListener(this);
	    email.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Opens the localized contact_web address through a chooser. Any exception, such as no app
		// being able to handle it, is swallowed so the popup stays open.
		if(v == web)
		{
			try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utilities.getLocalizedString(R.string.contact_web)));
                _activity.startActivity(Intent.createChooser(browserIntent, ""));
			} catch(Exception e) { }
		} else if (v == email)
		{
			try {
	            // Builds a plain-text send intent addressed to contact_email with contact_subject
	            // as its subject and shows it through a chooser; any exception is ignored.
	            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND,  Uri.parse(Utilities.getLocalizedString(R.string.contact_web)));
	            emailIntent.setType("text/plain");
	            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { Utilities.getLocalizedString(R.string.contact_email) });
	            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Utilities.getLocalizedString(R.string.contact_subject));
	            _activity.startActivity(Intent.createChooser(emailIntent, ""));
	
			} catch(Exception e) { }
		} else {
			// Reached only for the close button, the one other view registered with this listener.
			popupWindow.dismiss();
		}
	}
	
	
}

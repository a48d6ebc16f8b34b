/*
 * Fades the logo in over 500 ms, holds it for 3 s, fades it out over 500 ms, then tells the host
 * activity through LogoListener. The fragment listens to both of its own animations, and
 * onAnimationEnd tells them apart by identity, either starting the hold timer or finishing. The
 * hold runs on a Timer thread, so hideLogo hops back to the UI thread before starting the
 * fade-out.
 */
package com.dalritix.arsoccer.caimanera.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.dalritix.arsoccer.caimanera.R;

import java.util.Timer;
import java.util.TimerTask;

public class FragmentLogo extends Fragment implements Animation.AnimationListener 
{
	private ImageView logo;
	private AlphaAnimation fadeIn, fadeOut;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    View view = inflater.inflate(R.layout.fragment_logo, null);
	    logo = (ImageView) view.findViewById(R.id.betImageView);

		fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(500);

		fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new DecelerateInterpolator());
		fadeOut.setDuration(500);
		
		fadeIn.setAnimationListener(this);
		fadeOut.setAnimationListener(this);
		
		// Start Animation .....
		logo.startAnimation(fadeIn);
		return view;
	}
	

     /**
     * Listener for notify other actions when the Logo segment has been completely displayed.
     */
    public static interface LogoListener
    {
		public void onLogoDisplayed();
	}
	private LogoListener _listener;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		if (activity instanceof LogoListener)
		{
			_listener = (LogoListener)activity;
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onAnimationEnd(Animation animation) 
	{
		if (animation == fadeIn)
		{
			Timer t = new Timer();
			t.schedule(new TimerTask()
			{
				public void run()
				{
					hideLogo();
				}
			}, 3000);
		}
		else if (animation == fadeOut)
		{
			try
			{
				// getMethod throws when this ImageView has no setImageAlpha(int), and the catch
				// then falls back to setAlpha(0); either way the logo stays invisible once the
				// fade-out animation stops applying.
				Class<? extends ImageView> logoClass = logo.getClass();
				logoClass.getMethod("setImageAlpha", int.class);

				logo.setImageAlpha(0);
			}
			catch(Exception e)
			{
				logo.setAlpha(0);
			}
			
			// Notified only after the fade-out ends, and only if the host implements LogoListener.
			if (_listener != null)
			{
				_listener.onLogoDisplayed();
			}
		}
	}

	private void hideLogo()
	{
		// Runs 3 s after the fade-in. A fragment detached by then has no logo left to fade.
		Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				logo.clearAnimation();
				// clearAnimation drops the finished fade-in before fadeOut is started.
				logo.startAnimation(fadeOut);
			}
		});
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {}
	
	@Override
	public void onAnimationStart(Animation animation) {}
}

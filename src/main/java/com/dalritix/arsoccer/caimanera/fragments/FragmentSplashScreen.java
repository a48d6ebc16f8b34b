/*
 * Splash screen that shows growing dots while Unity starts. onCreateView schedules two tasks on
 * killTimer: initializeUnity at 500 ms and the initialized report at 3000 ms. initializeUnity
 * starts the dot timer and an AsyncUnityStartup that reports to the same listener. Detaching
 * cancels both timers.
 */
package com.dalritix.arsoccer.caimanera.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalritix.arsoccer.caimanera.R;
import com.dalritix.arsoccer.caimanera.utils.AsyncUnityStartup;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

import java.util.Timer;
import java.util.TimerTask;

public class FragmentSplashScreen
	extends Fragment
{
	/**
	 * Carries both delayed startup tasks; cancelling it drops any that have not yet run.
	 */
	private Timer						killTimer		= new Timer();
	/**
	 * Read when the fragment object is constructed, before any view exists.
	 */
	private final String				m_strPoint		= Utilities.getLocalizedString(R.string.point);
	private Timer						_progressTimer;
	private TextView					tv;
	private int							_pointsCounter;

	private SplashScreenListener		m_listener;

	public interface SplashScreenListener {
		public void onUnityInitialized();

		public void onUnityError(int error, String localizedErrorMessage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_splash_screen, null);

		tv = (TextView) v.findViewById(R.id.progressTextView);
		tv.setText("");

		// Unity startup begins 500 ms later, on a Timer thread, after this view has been returned,
		// unless the fragment is detached first.
		killTimer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				initializeUnity();
			}
		}, 500);

		// At 3000 ms the fragment reports initialization itself, stopping both timers before
		// notifying the listener.
		killTimer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				onUnityInitialized();
			}
		}, 3000);

		return v;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if (activity instanceof SplashScreenListener) {
			m_listener = (SplashScreenListener) activity;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// There is no progress timer yet when Unity startup has not begun.
		if (_progressTimer != null)
			_progressTimer.cancel();
		killTimer.cancel();
	}
	
	public void initializeUnity()
	{
		startProgressTimer();

		// The listener is handed over directly, so startup results reach the host activity without
		// passing through this fragment.
		new AsyncUnityStartup(m_listener).execute(null, null, null);
	}

	private void startProgressTimer()
	{
		_pointsCounter = 0;
		_progressTimer = new Timer();

		// Ticks every 500 ms on the timer's own thread, so updateTimer has to post the text change
		// to the UI thread.
		_progressTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run()
			{
				updateTimer();
			}

		}, 500, 500);

	}

	private void updateTimer()
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// The counter cycles 0..4 and shows counter + 1 dots. It is incremented before
				// drawing, so the ticks show 2, 3, 4, 5, then 1 dots and repeat.
				_pointsCounter = (_pointsCounter + 1) % 5;
				String points = "";

				for (int i = 0; i < _pointsCounter + 1; i++) {
					points = points + m_strPoint;
				}

				tv.setText(points);
			}
		});
	}

	private void onUnityInitialized()
	{
		_progressTimer.cancel();
		killTimer.cancel();
		if (m_listener != null) {
			m_listener.onUnityInitialized();
		}
	}

	private void onUnityError(int error, String localizedErrorMessage)
	{
		// Unlike onUnityInitialized, this stops only the dot timer.
		_progressTimer.cancel();
		if (m_listener != null) {
			m_listener.onUnityError(error, localizedErrorMessage);
		}
	}

}

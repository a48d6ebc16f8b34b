/*
 * Builds the main menu: the play, practice and settings buttons send their clicks to this
 * fragment, and the tournament button is hidden. onClick compares the clicked view by identity and
 * forwards to the hosting activity's MainMenuListener, doing nothing if the activity doesn't
 * implement it. Each time the fragment resumes it reads the default shared preferences and, if a
 * new version is flagged, hands the forced flag to ApplicationManager.
 */
package com.dalritix.arsoccer.caimanera.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.R;

public class FragmentMainMenu extends Fragment implements View.OnClickListener
{
	private MainMenuListener m_listener;
	
	public interface MainMenuListener
	{
		void onMainMenuPlaySingle();
		void onMainMenuPlayTournament();
		
		void onMainMenuInviteFriends();
		void onMainMenuProfileSelected();
		
		void onSettingsPopup();
		void onInitGameType(int gameType);
	}
	
	private Button playButton;
	private Button practiceButton;
	private ImageButton profileButton;
	private ImageButton settingsButton;
	private Button tournamentButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    View view = inflater.inflate(R.layout.fragment_main_menu, null);

	    playButton = (Button)view.findViewById(R.id.btnPlay);
	    practiceButton = (Button)view.findViewById(R.id.btnFriends);
	    tournamentButton = (Button)view.findViewById(R.id.btnTournament);

	    playButton.setOnClickListener(this);
	    practiceButton.setOnClickListener(this);
	    
	    tournamentButton.setVisibility(View.GONE);
	   
	    settingsButton = (ImageButton)view.findViewById(R.id.btnSettings);
	    settingsButton.setOnClickListener(this);
	
	    return view;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		if (activity instanceof MainMenuListener)
		{
			m_listener = (MainMenuListener)activity;
		}
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Runs on every resume, not only the first display, so the new-version notice can repeat
		// each time the menu comes back to the foreground.
		checkForNewVersion();
	}
	
	@Override
	public void onClick(View v)
	{
		if (m_listener != null)
		{
			if (v == playButton)
			{
				m_listener.onMainMenuPlaySingle();
			}
			else if (v == practiceButton)
			{
				// The practice button starts game type 1 directly rather than through a callback
				// of its own.
				m_listener.onInitGameType(1);
			}
			else if (v == profileButton)
			{
				m_listener.onMainMenuProfileSelected();
			}
			else if (v == settingsButton)
			{
				m_listener.onSettingsPopup();
			}
		}
	}

	private void checkForNewVersion()
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationManager.getContext());
		
		// Both keys default to false, so a missing new_version entry means no prompt and a missing
		// force_new_version means a prompt that isn't forced.
		if (sharedPref.getBoolean("new_version", false))
		{
			boolean forceExit = sharedPref.getBoolean("force_new_version", false);
			ApplicationManager.newVersionAvailable(forceExit);
		}
	}
}

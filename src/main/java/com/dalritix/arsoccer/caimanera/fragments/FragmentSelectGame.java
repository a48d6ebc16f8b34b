/*
 * Lets the player pick a tournament size of 2, 4 or 8 players, with coin amounts shown beside the
 * options, and also offers instructions and cancel. A size click stores the choice in
 * _gameSelection. If the "dontShowInstructions" preference is unset or false, the instructions
 * popup opens first, and its close callback onInstructionsClosed starts the game. Otherwise the
 * game starts at once through SelectGameListener.onInitGameType.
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
import android.widget.TextView;

import com.dalritix.arsoccer.caimanera.R;
import com.dalritix.arsoccer.caimanera.popups.InstructionsPopup;

import java.text.NumberFormat;

public class FragmentSelectGame
	extends Fragment
	implements View.OnClickListener, InstructionsPopup.InstructionsListener
{
	public static interface SelectGameListener {
		public void onMainMenuProfileSelected();

		public void onMainMenuPlayTournament();

		public void onMainMenuInviteFriends();

		public void onInitGameType(int playersInTournament);

		public void onSelectGameCancel();

		public void onNotEnoughCoins();
	}

	private SelectGameListener	m_listener;

	/**
	 * Holds the last chosen size, which startGame reads, possibly only after the instructions
	 * popup closes.
	 */
	private int					_gameSelection;
	private Button				btnRandom2;
	private Button				btnRandom4;
	private Button				btnRandom8;
	private Button				btnInstructions;
	private Button				btnCancel;
	private View				_view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_select_game_type, null);
		btnRandom2 = (Button) v.findViewById(R.id.btnRandom2);
		btnRandom4 = (Button) v.findViewById(R.id.btnRandom4);
		btnRandom8 = (Button) v.findViewById(R.id.btnRandom8);

		NumberFormat nf = NumberFormat.getInstance();
		TextView tv;
		tv = (TextView) v.findViewById(R.id.totalCoins1);
		// NumberFormat uses the default locale, so 1000 may show with a grouping separator, for
		// example "1,000" in English.
		tv.setText(nf.format(400));

		tv = (TextView) v.findViewById(R.id.totalCoins2);
		tv.setText(nf.format(1000));

		tv = (TextView) v.findViewById(R.id.totalCoins3);
		tv.setText(nf.format(2000));

		btnInstructions = (Button) v.findViewById(R.id.instructionsButton);
		btnCancel = (Button) v.findViewById(R.id.cancelBtn);

		btnRandom2.setOnClickListener(this);
		btnRandom4.setOnClickListener(this);
		btnRandom8.setOnClickListener(this);
		btnInstructions.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		// The root view is kept as the anchor for both instructions popups.
		_view = v; 
		return v;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		if (activity instanceof SelectGameListener) {
			m_listener = (SelectGameListener) activity;
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == btnRandom2) {
			_gameSelection = 2;
		} else
			if (v == btnRandom4) {
				_gameSelection = 4;
			} else
				if (v == btnRandom8) {
					_gameSelection = 8;
				} else
					if (v == btnInstructions) {
						// This call passes a null listener, unlike the pre-game path. It returns
						// before the preference check, so no game is started from this path.
						new InstructionsPopup().showInstructions(getActivity(), _view, null, true);
						return;
					} else
						if (v == btnCancel) {
							if (m_listener != null) {
								m_listener.onSelectGameCancel();
							}
							return;
						}

		// Show the instructions before playing unless the player opted out
		try {
			// Any failure while reading preferences falls back to starting the game without
			// instructions.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

			boolean dontShowInstructions = prefs.getBoolean("dontShowInstructions", false);
			if (!dontShowInstructions) {
				showInstructions();
			} else {
				startGame();
			}
		} catch (Exception e) {
			startGame();
		}

	}

	/**
	 * Passes 2, 4 or 8 to the host; with no listener attached nothing happens.
	 */
	private void startGame()
	{
		if (m_listener != null) {
			m_listener.onInitGameType(_gameSelection);
		}
	}

	private void showInstructions()
	{
		showInstructions(getActivity());
	}

	private void showInstructions(Activity activity)
	{
		// This fragment is passed as the listener, so closing the popup continues through
		// onInstructionsClosed to startGame.
		new InstructionsPopup().showInstructions(activity, _view, this);
	}

	@Override
	public void onInstructionsClosed()
	{
		startGame();
	}
}

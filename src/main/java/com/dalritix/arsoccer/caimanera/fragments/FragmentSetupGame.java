/*
 * Waiting-room screen that shows up to eight player slots, player1..player8, with a matching wait
 * spinner for each, wait1..wait8. It finds the slots by resource name, and their count comes from
 * MAX_PLAYERS. Building the view hides slots above the game's player maximum, makes the remaining
 * spinners invisible, then calls updateActivePlayers with 0. updateActivePlayers sets each slot's
 * on or off image and animates the spinner of the next free slot. _activity is set in onAttach,
 * which the fragment lifecycle runs before onCreateView, and it is needed for every resource
 * lookup.
 */
package com.dalritix.arsoccer.caimanera.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.R;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

public class FragmentSetupGame
	extends Fragment
	implements View.OnClickListener
{
	public interface SetupGameListener {
		public void onCancel();
	}

	private SetupGameListener	m_listener;
	/**
	 * Number of slots that the player and wait id names run to.
	 */
	private static final int	MAX_PLAYERS	= 8;
	private Activity			_activity;
	/**
	 * Reset to 0 in onAttach; updateActivePlayers starts its image loop from this index.
	 */
	private int					_activePlayers;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_setup_game, null);
		Button cancelBtn = (Button) v.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(this);

		//hide player images and wait images over the max players for the selected game
		// Hides the slots above this game's maximum; for example, a maximum of 4 hides
		// player5..player8 and wait5..wait8.
		for (int i = ApplicationManager.gameDescriptor.getMaxPlayersForGame() + 1; i <= MAX_PLAYERS; i++) {
			int resID = Utilities.getResourceID("player" + i, "id", _activity.getPackageName());
			View view = v.findViewById(resID);
			if (view != null) {
				view.setVisibility(View.GONE);
			}

			resID = Utilities.getResourceID("wait" + i, "id", _activity.getPackageName());
			view = v.findViewById(resID);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}

		//hide all waiting views

		for (int i = 1; i <= MAX_PLAYERS; i++) {
			int resID = Utilities.getResourceID("wait" + i, "id", _activity.getPackageName());
			View view = v.findViewById(resID);
			if (view != null) {
				if (view.getVisibility() != View.GONE) {
					view.setVisibility(View.INVISIBLE);
				}
			}
		}

		// The new view is passed in explicitly because getView() does not return it until
		// onCreateView has returned.
		updateActivePlayers(0, v);
		return v;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		_activity = activity;
		if (activity instanceof SetupGameListener) {
			m_listener = (SetupGameListener) activity;
		}
		_activePlayers = 0;
	}

	@Override
	public void onClick(View v)
	{
		if (m_listener != null) {
			m_listener.onCancel();
		}
	}

	/**
	 * Marks the first activePlayers slots as joined. A null targetView falls back to getView().
	 */
	public void updateActivePlayers(int activePlayers, View targetView)
	{
		int resID = 0;
		Drawable imageOff = Utilities.getDrawable(Utilities.getResourceID("net_player_off", "drawable", _activity.getPackageName()));
		Drawable imageOn = Utilities.getDrawable(Utilities.getResourceID("net_player_on", "drawable", _activity.getPackageName()));

		if (targetView == null) {
			targetView = getView();
		}
		ImageView v;
		// For example, with activePlayers 3 and _activePlayers 0, slots 1..3 get the on image and
		// slots 4..8 get the off image.
		for (int i = _activePlayers; i < MAX_PLAYERS; i++) {
			v = null;
			resID = Utilities.getResourceID("player" + (i + 1), "id", _activity.getPackageName());

			// The view is only looked up when the name resolved to a non-zero id.
			if (resID > 0) {
				v = (ImageView) targetView.findViewById(resID);
			}
			if (v != null) {
				if (i < activePlayers) {
					v.setImageDrawable(imageOn);
				} else {
					v.setImageDrawable(imageOff);
				}
			}
		}

		//hide the waiting views of the active players

		for (int i = 0; (i < activePlayers); i++) {
			resID = Utilities.getResourceID("wait" + (i + 1), "id", _activity.getPackageName());
			v = (ImageView) targetView.findViewById(resID);
			if (v != null) {
				// The animation is cleared before hiding, so a joined slot's spinner stops
				// turning.
				v.clearAnimation();
				v.setVisibility(View.INVISIBLE);
			}
		}

		//Set next waiting anim visible
		resID = Utilities.getResourceID("wait" + (activePlayers + 1), "id", _activity.getPackageName());
		// The slot after the last joined one gets the rotating spinner. A slot hidden as GONE is
		// skipped: with a maximum of 4 and 4 joined, wait5 is GONE, so no spinner appears.
		if (resID != 0) {
			v = (ImageView) targetView.findViewById(resID);
			if (v != null) {
				if (v.getVisibility() != View.GONE) {
					v.setVisibility(View.VISIBLE);

					v.startAnimation(AnimationUtils.loadAnimation(ApplicationManager.getContext(), R.anim.rotate_indefinitely_ccw_fast));
				}
			}
		}

	}
}

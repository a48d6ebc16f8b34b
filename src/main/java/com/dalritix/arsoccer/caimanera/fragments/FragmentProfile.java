/*
 * Shows an editable player profile with a name field, an avatar picture, a camera button and save
 * and cancel buttons. When the view is built, the name and the hair and body selections are seeded
 * from ApplicationManager.playerDescriptor. On each resume the stored avatar bitmap is shown, or a
 * placeholder when there is none. Results go back through ProfileListener, which only takes effect
 * when the host activity implements it.
 */
package com.dalritix.arsoccer.caimanera.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.R;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

public class FragmentProfile
	extends Fragment
	implements View.OnClickListener
{
	private final String						TAG							= "ARSoccerWC";
	ImageButton									prevHair;
	ImageButton									nextHair;
	ImageButton									prevBody;
	ImageButton									nextBody;
	ImageButton									cameraButton;
	ImageView									faceView;
	ImageView									bodyView;
	ImageView									hairView;
	/**
	 * Hair and body selections are 1-based and cycle through 1..maxHair and 1..maxBody; a stored
	 * id of 0 is treated as unset.
	 */
	int											actualHair;
	int											actualBody;
	Button										cancelBtn;
	Button										saveBtn;
	EditText									userName;
	final int									maxHair						= 3;
	final int									maxBody						= 3;

	public interface ProfileListener {
		public void onProfileCancel();

		public void onProfileSave(String name, int hair, int body);

		public void onTakePicture();
	}

	private ProfileListener	m_listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_profile_main, null);
		actualHair = 1;
		actualBody = 1;
		faceView = (ImageView) v.findViewById(R.id.avatarImage);
		cameraButton = (ImageButton) v.findViewById(R.id.cameraBtn);
		userName = (EditText) v.findViewById(R.id.userName);
		cancelBtn = (Button) v.findViewById(R.id.cancelBtn);
		saveBtn = (Button) v.findViewById(R.id.saveBtn);
		cancelBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		cameraButton.setOnClickListener(this);
		userName.setText(ApplicationManager.playerDescriptor.playerName);
		actualHair = ApplicationManager.playerDescriptor.hairId;
		actualBody = ApplicationManager.playerDescriptor.bodyId;
		// A descriptor id of 0 is mapped to 1 so the selection starts inside the 1-based range.
		actualHair = actualHair == 0?1:actualHair;
		actualBody = actualBody == 0?1:actualBody;
		return v;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Only an activity implementing ProfileListener gets callbacks; otherwise m_listener stays
		// null.
		if (activity instanceof ProfileListener) {
			m_listener = (ProfileListener) activity;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The bitmap is read again on every resume, so an avatar stored in the descriptor while
		// the fragment was paused appears when it comes back.
		if (ApplicationManager.playerDescriptor.playerAvatar != null) {
			processAvatarImage(ApplicationManager.playerDescriptor.playerAvatar);
		} else {
			faceView.setImageDrawable(Utilities.getDrawable(R.drawable.select_avatar));
		}

		updateElements();

	}

	/**
	 * Adds the step and wraps at the ends. With maxHair 3, stepping -1 from 1 gives 0, which
	 * becomes 3, and stepping +1 from 3 gives 4, which becomes 1. Only steps of -1 and +1 are
	 * wrapped.
	 */
	private int moveHair(int direction)
	{
		actualHair += direction;

		if ((direction == -1) && (actualHair <= 0)) {
			actualHair = maxHair;
		} else
			if ((direction == 1) && (actualHair > maxHair)) {
				actualHair = 1;
			}
		updateElements();

		return actualHair;
	}

	/**
	 * Same wrapping as moveHair, over 1..maxBody.
	 */
	private int moveBody(int direction)
	{
		actualBody += direction;

		if ((direction == -1) && (actualBody <= 0)) {
			actualBody = maxBody;
		} else
			if ((direction == 1) && (actualBody > maxBody)) {
				actualBody = 1;
			}
		updateElements();

		return actualBody;
	}

	private void updateElements()
	{
	}

	@Override
	public void onClick(View v)
	{
		// Clicks are routed by comparing the view's identity with the stored widgets.
		if (v == prevHair) {
			moveHair(-1);
		} else
			if (v == nextHair) {
				moveHair(1);
			} else
				if (v == prevBody) {
					moveBody(-1);
				} else
					if (v == nextBody) {
						moveBody(1);
					} else
						if (v == cameraButton) {
							if (m_listener != null) {
								m_listener.onTakePicture();
							}
						} else
							if (v == cancelBtn) {
								m_listener.onProfileCancel();
							} else
								if (v == saveBtn) {
									// Saving needs a non-empty name; the trimmed name passed on is
									// the same one validateProfile checked.
									if (validateProfile()) {
										m_listener.onProfileSave(userName.getEditableText().toString().trim(), actualHair, actualBody);
									}
								}
	}

	/**
	 * The name is trimmed before the check, so a name of only spaces such as "  " counts as empty,
	 * shows the error toast and returns false.
	 */
	private boolean validateProfile()
	{
		boolean result = false;
		String strName = userName.getEditableText().toString();
		strName = strName.trim();

		if (strName.length() == 0) {
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_name), Toast.LENGTH_SHORT).show();
		}
		result = (strName.length() > 0);
		return result;
	}

	/**
	 * Public so the host can push a new avatar. faceView is assigned in onCreateView, so this must
	 * not be called before the view exists.
	 */
	public void processAvatarImage(Bitmap bm)
	{
		faceView.setImageBitmap(bm);
	}
}

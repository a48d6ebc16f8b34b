package com.dalritix.arsoccer.caimanera;

import android.app.ProgressDialog;

/**
 * A single modal "please wait" indicator over the current activity.
 */
public class ProgressBar
{
	private static ProgressDialog _dialog;

	public static void show(String message)
	{
		hide();
		_dialog = ProgressDialog.show(ApplicationManager.getCurrentActivity(), null, message, true, false);
	}

	public static void hide()
	{
		if (_dialog != null)
		{
			_dialog.dismiss();
			_dialog = null;
		}
	}
}

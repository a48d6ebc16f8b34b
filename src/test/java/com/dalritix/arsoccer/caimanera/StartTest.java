package com.dalritix.arsoccer.caimanera;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherReachesMainMenuWithPlayerInTopBar() throws Exception
	{
		MainMenuActivity activity = Phone.startToMainMenu();

		assertEquals("Player", ((TextView) activity.findViewById(R.id.textUserName)).getText().toString());
		assertEquals("1000", ((TextView) activity.findViewById(R.id.totalCoins)).getText().toString());
	}
}

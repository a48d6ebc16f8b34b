package com.dalritix.arsoccer.caimanera;

import static org.junit.Assert.assertEquals;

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

		assertEquals("Player", Phone.text(activity.getWindow().getDecorView(), R.id.textUserName));
		assertEquals("1000", Phone.text(activity.getWindow().getDecorView(), R.id.totalCoins));
	}
}

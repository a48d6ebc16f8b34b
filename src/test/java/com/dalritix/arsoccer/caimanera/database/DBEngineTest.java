/*
 * Exercises the DBEngine singleton on the sqlite file that creating MainMenuActivity installs: the
 * age flag, the stored player, the tournament teams, the instructions flag and a second
 * initialize. Each test uses its own freshly created activity, so the player assertions start from
 * an empty table.
 */
package com.dalritix.arsoccer.caimanera.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalritix.arsoccer.caimanera.MainMenuActivity;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBEngineTest
{
	private MainMenuActivity activity;
	private DBEngine db;

	@Before
	public void startApp()
	{
		// Only create is run; that is enough to install the database and set up
		// DBEngine.getInstance.
		activity = Robolectric.buildActivity(MainMenuActivity.class).create().get();
		db = DBEngine.getInstance();
	}

	@Test
	public void startCopiesTheBundledDatabaseAndItsCallsWorkOnIt()
	{
		assertTrue(activity.getDatabasePath("arsoccer.sqlite").isFile());

		assertFalse(db.isAgeVerified());
		db.ageVerified();
		assertTrue(db.isAgeVerified());

		// Adding then deleting the only player leaves the table empty again.
		assertTrue(db.addNewPlayer("Ana", new byte[] { 1, 2, 3 }));
		Vector<DBItemPlayer> players = db.getStoredPlayers();
		assertEquals(1, players.size());
		assertEquals("Ana", players.get(0).playerName);
		db.deletePlayer(players.get(0));
		assertEquals(0, db.getStoredPlayers().size());

		assertTrue(db.addNewTeam("T1", "Zebras", "5551234"));
		// A team saved with a null phone is read back with "99999999"; Ants, added second, comes
		// back first.
		assertTrue(db.addNewTeam("T2", "Ants", null));
		Vector<DBTournamentTeam> teams = db.getStoredTournamentTeams();
		assertEquals("Ants", teams.get(0).teamName);
		assertEquals("99999999", teams.get(0).mobilePhone);
		assertEquals("5551234", teams.get(1).mobilePhone);

		assertTrue(db.mustShowInstructions(activity));
		// Writing "hide" as true in the "ARWorldSoccer" preferences turns mustShowInstructions
		// off.
		activity.getSharedPreferences("ARWorldSoccer", 0).edit().putBoolean("hide", true).commit();
		assertFalse(db.mustShowInstructions(activity));
	}

	@Test
	public void aNewPlayerReplacesTheStoredOneAndKeepsItsAvatar()
	{
		db.addNewPlayer("Ana", new byte[] { 1 });
		// A second addNewPlayer replaces the first, so one row remains, holding Bea and her 2-byte
		// avatar.
		db.addNewPlayer("Bea", new byte[] { 7, 8 });

		Vector<DBItemPlayer> players = db.getStoredPlayers();
		assertEquals(1, players.size());
		assertEquals("Bea", players.get(0).playerName);
		assertEquals(2, players.get(0).playerAvatarData.length);
	}

	@Test
	public void anExistingDatabaseIsNotCopiedAgain()
	{
		db.addNewPlayer("Ana", new byte[] { 1 });

		// Initializing again on the same activity must keep the existing file and its rows rather
		// than copy the bundled one over it.
		DBEngine.initialize(activity);

		assertEquals("Ana", DBEngine.getInstance().getStoredPlayers().get(0).playerName);
	}
}

/*
 * Holds one tournament_teams row as three strings; the constructor reads them by position, so the
 * cursor's projection must follow COLUMNS order.
 */
package com.dalritix.arsoccer.caimanera.database;

import android.database.Cursor;

public class DBTournamentTeam
{
	public static final String TABLE_NAME = "tournament_teams";
	
	public static final String[] COLUMNS = new String[] {
		"teamId",
		"teamName",
		"mobilePhone"
	};

	public String teamId;
	public String teamName;
	public String mobilePhone;
	
	public DBTournamentTeam(Cursor dbCursor)
	{
		this.teamId = dbCursor.getString(0); 
		this.teamName = dbCursor.getString(1);
		this.mobilePhone = dbCursor.getString(2);
	}
}

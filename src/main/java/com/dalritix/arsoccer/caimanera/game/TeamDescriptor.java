package com.dalritix.arsoccer.caimanera.game;

public class TeamDescriptor {

	public String teamFullName;       //full name
	public String teamShortName;      //short name, upper-cased
	public String teamUniform;        //uniform code, e.g. U05
	public int    teamBots;           //number of bot players in the team
	
	public TeamDescriptor(String teamFullName, String teamUniform)
	{
		// The short name is the first three characters, e.g. "Windows Boys" becomes "WIN"; names
		// shorter than three characters throw StringIndexOutOfBoundsException.
		this(teamFullName,teamFullName.substring(0, 3), teamUniform);
	}
	
	public TeamDescriptor(String teamFullName, String teamShortName, String teamUniform)
	{
		this(teamFullName,teamShortName,teamUniform,0);
	}
	
	public TeamDescriptor(String teamFullName, String teamShortName, String teamUniform,int teamBots)
	{
		this.teamFullName = teamFullName;
		// A null short name throws NullPointerException.
		this.teamShortName = teamShortName.toUpperCase();
		this.teamUniform=teamUniform;
		this.teamBots = teamBots;
	}
	
}

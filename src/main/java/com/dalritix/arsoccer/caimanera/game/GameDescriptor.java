/*
 * Holds the state of one match from the local device's view: settings derived from the match type
 * (room type, bet, goal limit, player count, image), each team's players, team names and uniforms,
 * and the score. initializeGame resets everything and derives those settings from the type. Teams
 * are then filled through addPlayerToTeam and setTeamDescription, after which setGameInitString or
 * setPracticeGameInitString serializes the match to a JSON string, and getPlayerInitString does
 * the same for the local player. When the match ends, gameFinished reads the result JSON, decides
 * win or loss for the team recorded as the local player's, and credits the shared player profile
 * through setupNewPlayerPoints.
 */
package com.dalritix.arsoccer.caimanera.game;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.R;
import com.dalritix.arsoccer.caimanera.photon.PhotonController;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

import de.exitgames.api.loadbalancing.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class GameDescriptor {
	
	
	/**
	 * Lifecycle values for gameStatus: initializeGame sets IDLE and gameFinished sets FINISHED,
	 * which also guards gameFinished against running twice; the other values are set from outside
	 * through setGameStatus.
	 */
	static public final int GAMESTATUS_IDLE = 0;
	static public final int GAMESTATUS_INITIALIZING=1;
	static public final int GAMESTATUS_PLAYING=2;
	static public final int GAMESTATUS_FINISHED=3;

	/**
	 * Values expected in the FINISH_REASON field read by gameFinished; they are compared ignoring
	 * case, and any other value is treated as an end of match decided by the score.
	 */
	static public final String FINISH_REASON_EOG = "END_OF_MATCH";	//end of match reason
	static public final String FINISH_REASON_ABANDON = "ABANDON";
	static public final String FINISH_REASON_ERROR = "ERROR";


	/**
	 * Outcomes stored in gameResult by gameFinished; only WINNER earns points in
	 * setupNewPlayerPoints, and a draw is recorded as LOOSER.
	 */
	static public final int GAMERESULT_NONE = 0;	
	static public final int GAMERESULT_WINNER = 1;
	static public final int GAMERESULT_LOOSER = 2;

	
	//game typical descriptors
	static public final int GAMEBET_FREE = 0;
	/**
	 * Bet per player for each random room size; initForGameType multiplies it by the player count
	 * to get totalGameBet, e.g. 400 * 2 = 800 for a two-player room.
	 */
	static public final int GAMEBET_2X2 = 400;
	static public final int GAMEBET_4X4 = 1000;
	static public final int GAMEBET_8X8 = 2000;
        
	/**
	 * Goal limit per type, sent as MATCH_MAX_GOALS; the FREE value is also what undefined types
	 * keep.
	 */
	static public final int GAMEGOALS_FREE = 999;
	static public final int GAMEGOALS_2X2 = 3;
	static public final int GAMEGOALS_4X4 = 5;
	static public final int GAMEGOALS_8X8 = 5;
		
	static public final String GAMEROOMTYPE_UNKNOWN = null;
	static public final String GAMEROOMTYPE_PRACTICE = "practice";
	static public final String GAMEROOMTYPE_RANDOM = "random";
	static public final String GAMEROOMTYPE_TOURNAMENT = "tournament";
	
	/**
	 * The random-room type values equal their player counts, which initForGameType relies on by
	 * copying the type straight into gameMaxPlayers; PRACTICE gives one player and any unlisted
	 * type is forced to zero players.
	 */
	static public final int TYPE_UNDEFINED = 0;
	static public final int TYPE_PRACTICE = 1;
	static public final int TYPE_2_RANDOM_PLAYERS =2;
	static public final int TYPE_4_RANDOM_PLAYERS = 4;
	static public final int TYPE_8_RANDOM_PLAYERS = 8;

	public int gameType;
	public int gameStatus;
	public int totalPlayers;
	public Drawable gameImage;
	public int gameBet;
	public int gameResult;
	public int wonPoints;
	/**
	 * Set only by initForGameType; it is what a winner gains in setupNewPlayerPoints.
	 */
	public int totalGameBet;  //the total bet among all players in the room
        
    private int gameMaxGoals;
    private int gameMaxPlayers;
    
    private String gameRoomType;
    
    /**
     * Players added with addPlayer, separate from the per-team lists in m_teams; initializeGame
     * empties it.
     */
    private Vector<PlayerDescriptor> playersList;
    //the game initialization string
    private String m_pInitString;
    /**
     * Team key (HOME or VISITOR) to its players; clearTeams empties it and addPlayerToTeam creates
     * each list on first use.
     */
    public HashMap<String,ArrayList<Player> > m_teams = new HashMap<String,ArrayList<Player> >();
    public HashMap<String,TeamDescriptor> m_teamDescriptors = new HashMap<String,TeamDescriptor>();
    /**
     * Holds HOME and VISITOR scores once clearTeams has run; gameFinished overwrites them with the
     * final scores.
     */
    private HashMap<String,Integer> m_gameScore = new HashMap<String, Integer>();
   
    public String gameFinishReason;
    public String gameId;
    
    public final static String HOME = "TEAM_LOCAL";
	public final static String VISITOR = "TEAM_VISITING";
    /**
     * Key of the team holding the local player, recorded by addPlayerToTeam and needed by
     * gameFinished to tell a win from a loss.
     */
    private String myTeam;
    
	
	/**
	 * Creates only the player list; the team maps exist from their initializers but stay empty,
	 * and the settings stay zero or null until initializeGame is called.
	 */
	public GameDescriptor()
	{
		playersList = new Vector<PlayerDescriptor>();
	}
	
	
	/**
	 * Resets the match for a new type: status back to IDLE, player list and count cleared, then
	 * initForGameType clears teams and scores and derives the type settings.
	 */
	public void initializeGame(int type)
	{
		gameType = type;
		totalPlayers = 0;
		gameStatus = GAMESTATUS_IDLE;
		
		//initialized always to the free type
		gameMaxGoals = GAMEGOALS_FREE; 
		playersList.removeAllElements();
		
		initForGameType();
	}


	public void setGameStatus(int status)
	{
		gameStatus = status;
	}
	
	public void addPlayer(PlayerDescriptor player)
	{
		playersList.add(player);
	}
	
	
	public void removePlayer(PlayerDescriptor player)
	{
		playersList.remove(player);
	}
	
	
	/**
	 * Removes only the first player whose playerNode equals the id; the break stops the loop right
	 * after removal, since removing shifts later elements down one index. An unknown id leaves the
	 * list unchanged.
	 */
	public void removePlayer(String playerId)
	{
		for(int i=0; i< playersList.size(); i++)
		{
			if(playersList.elementAt(i).playerNode.equals(playerId)){
				playersList.remove(i);
				break;
			}
		}
	}
	
	
	public int getMaxPlayersForGame()
	{
		return gameMaxPlayers;
	}
	
	
	public int getMaxGoalsForGame()
	{
		return gameMaxGoals;
	}
	
	public String getGameRoomType()
	{
		return gameRoomType;
	}
	
	/**
	 * Creates the descriptor for a new key or edits the existing one in place, so a teamBots value
	 * set earlier survives a rename. A new descriptor gets an upper-cased short name from the
	 * TeamDescriptor constructor, while the update branch stores shortName as given.
	 */
	public void setTeamDescription(String stringId, String fullName, String shortName, String code)
	{
		TeamDescriptor team = m_teamDescriptors.get(stringId);
		
		if(team==null)
		{
			team = new TeamDescriptor(fullName, shortName, code);
		}
		else
		{
			team.teamFullName = fullName;
			team.teamShortName = shortName;
			team.teamUniform = code;
		}
		
		m_teamDescriptors.put(stringId, team);
	}
	
	/**
	 * Derives room settings from gameType. clearTeams runs first because it empties
	 * m_teamDescriptors, which initDefaultTeamNames then refills in every branch.
	 */
	private void initForGameType()
	{
		clearTeams();
		gameMaxPlayers = gameType;
		
		switch(gameType)
		{
			case TYPE_PRACTICE:
				gameRoomType = GAMEROOMTYPE_PRACTICE;
				gameImage = null;
				gameBet = GAMEBET_FREE;
				gameMaxGoals = GAMEGOALS_FREE;
				initDefaultTeamNames();
			break;
			case TYPE_2_RANDOM_PLAYERS:
				gameRoomType = GAMEROOMTYPE_RANDOM;
				gameImage = null;
				gameBet = GAMEBET_2X2;
				gameImage = Utilities.getDrawable(R.drawable.random_2x2);
				gameMaxGoals = GAMEGOALS_2X2;
				initDefaultTeamNames();
			break;
			
			case TYPE_4_RANDOM_PLAYERS:
				gameRoomType = GAMEROOMTYPE_RANDOM;
				gameImage = Utilities.getDrawable(R.drawable.random_4x4);
				gameBet = GAMEBET_4X4;
				gameMaxGoals = GAMEGOALS_4X4;
				initDefaultTeamNames();
			break;
			
			case TYPE_8_RANDOM_PLAYERS:
				gameRoomType = GAMEROOMTYPE_RANDOM;
				gameImage = Utilities.getDrawable(R.drawable.random_8x8);
				gameBet = GAMEBET_8X8;
				gameMaxGoals = GAMEGOALS_8X8;
				initDefaultTeamNames();
			break;
			// Unknown types keep the previous gameBet but get zero players, so totalGameBet below
			// comes out as zero.
			default:
				gameImage = null;
				gameRoomType = GAMEROOMTYPE_UNKNOWN;
				gameMaxPlayers = 0;
				initDefaultTeamNames();
		}
		
		// Worked example: TYPE_8_RANDOM_PLAYERS gives 2000 * 8 = 16000; practice gives 0 * 1 = 0.
		totalGameBet = gameBet * gameMaxPlayers;
	}

	/**
	 * Registers both team keys with localized names and literal uniform codes, so
	 * setGameInitString has descriptors to read even when no custom names are set.
	 */
	private void initDefaultTeamNames()
	{
		setTeamDescription(HOME, 
					 Utilities.getLocalizedString(R.string.home_default_long_name), 
					 Utilities.getLocalizedString(R.string.home_default_short_name), 
					 "U05");
		setTeamDescription(VISITOR, 
				 Utilities.getLocalizedString(R.string.visitor_default_long_name), 
				 Utilities.getLocalizedString(R.string.visitor_default_short_name), 
				 "U06");
		
	}
	
	/**
	 * A missing key makes unboxing the null Integer throw, which the empty catch turns into 0; a
	 * descriptor that was never initialized therefore reports 0 for both teams.
	 */
	public int getGameScoreForTeam(String teamName)
	{
		int retVal = 0;
		try
		{
			retVal = m_gameScore.get(teamName);
		}
		catch(Exception e)
		{}
		
		return retVal;
	}
	/**
	 * Also resets both scores to zero, keeping HOME and VISITOR present in m_gameScore.
	 */
	public void clearTeams()
	{
		m_teams.clear();
		m_teamDescriptors.clear();
		m_gameScore.put(HOME,0);
		m_gameScore.put(VISITOR,0);
	}
	
	/**
	 * The put is needed for a newly created list; for an existing one it stores the same reference
	 * again. Adding a local player records this key as myTeam, so the last local addition wins.
	 */
	public void addPlayerToTeam(String teamName, Player player)
	{
		ArrayList<Player> team = m_teams.get(teamName);
		
		if (team == null)
			team = new ArrayList<Player>();
		
		team.add(player);
		m_teams.put(teamName, team);
		if(player.isLocal()){
			myTeam = teamName;
		}
	}
	
	/**
	 * Returns the live list, or null for a team with no players added since the last clearTeams.
	 */
	public ArrayList<Player> getPlayersForTeam(String teamName)
	{
		return m_teams.get(teamName);
	}
	
	/**
	 * Scans the teams in HashMap order and returns the first key whose list contains the player,
	 * using the list's equals-based check; null when the player is in no team.
	 */
	private String getTeamIdForPlayer(Player player)
	{
		String teamId = null;
		
		for (Map.Entry<String, ArrayList<Player>> entry : m_teams.entrySet()) {
			teamId = entry.getKey();
			ArrayList<Player> values = entry.getValue();
			
			if (values.contains(player))
			{
				return teamId;
			}
		} 
		
		//player is in no team
		return null;
	}
	
	 /** 
	  * Returns the initialization string to be sent to photon and recognized
	  * by AR Soccer Game
	  * */
	 public String getGameInitString()
	 {
		 return m_pInitString;
	 }
	 
	 /* 
	  * Builds the initialization string for a practice game with the
	  * default team names. */
	public void setPracticeGameInitString()
	{
		// Fixed values: room id PRACTICE, the local player always on HOME, and default names and
		// uniforms taken from string resources rather than from m_teamDescriptors.
		Hashtable<String,String> props = new Hashtable<String, String>();
		props.put("MATCH_ROOM_ID", "PRACTICE");
		props.put("PLAYER_TEAM", HOME);
		
		props.put("LOCAL_TEAM_FULL_NAME", 
				Utilities.getLocalizedString(R.string.home_default_long_name));
		
		props.put("LOCAL_TEAM_SHORT_NAME", 
				Utilities.getLocalizedString(R.string.home_default_short_name));
		
		props.put("LOCAL_TEAM_UNIFORM", 
				Utilities.getLocalizedString(R.string.home_default_uniform));
		
		props.put("VISITING_TEAM_FULL_NAME", 
				Utilities.getLocalizedString(R.string.visitor_default_long_name));
		
		props.put("VISITING_TEAM_SHORT_NAME", 
				Utilities.getLocalizedString(R.string.visitor_default_short_name));
		
		props.put("VISITING_TEAM_UNIFORM", 
				Utilities.getLocalizedString(R.string.visitor_default_uniform));
		
		
		JSONObject retVal;
		try
		{
			// The string properties are copied first, then the numeric fields are added; the
			// players number is 1 after initializeGame(TYPE_PRACTICE). Any failure leaves an empty
			// init string.
			retVal = new JSONObject(props);
			retVal.put("MATCH_PLAYERS_NUMBER", getMaxPlayersForGame());
			retVal.put("MATCH_MAX_GOALS", getMaxGoalsForGame());
			
			//we have to add 0 bots to conform with the other game init method
			retVal.put("LOCAL_TEAM_BOTS", 0);
			retVal.put("VISITING_TEAM_BOTS", 0);
			
			m_pInitString = retVal.toString();
		}
		catch(Exception e)
		{
			m_pInitString = "";
		}
	}
        
	 public void setGameInitString()
	 {	
		 // Requires a current room, the local player placed in a team, and both team descriptors:
		 // Hashtable rejects null values, so a player in no team makes the PLAYER_TEAM put throw
		 // NullPointerException outside the try.
		 PhotonController photonCrtl = PhotonController.getInstance();
		 TeamDescriptor homeDescriptor = m_teamDescriptors.get(HOME);
		 TeamDescriptor visitorDescriptor = m_teamDescriptors.get(VISITOR);

		 //The game initialization string includes:
		 //  {"MATCH_ROOM_ID":"P_<room name>",
		 //	"PLAYER_TEAM":"TEAM_LOCAL",
		 //	"LOCAL_TEAM_FULL_NAME":"Windows Boys",
		 //	"LOCAL_TEAM_SHORT_NAME":"WIN",
		 //	"LOCAL_TEAM_UNIFORM":"U05",
		 //	"VISITING_TEAM_FULL_NAME":"Apple Geniuses",
		 //	"VISITING_TEAM_SHORT_NAME":"APP",
		 //	"VISITING_TEAM_UNIFORM":"U06",
		 //	"MATCH_PLAYERS_NUMBER":2, 
		 //	"MATCH_MAX_GOALS":3,
		 //	"LOCAL_TEAM_BOTS":0,
		 //	"VISITING_TEAM_BOTS":2}
		
		 Hashtable<String,String> props = new Hashtable<String, String>();
		 // Room name prefixed with P_, e.g. a room named abc gives P_abc.
		 props.put("MATCH_ROOM_ID", "P_" + photonCrtl.getClient().getCurrentRoom().getName());
		 props.put("PLAYER_TEAM", getTeamIdForPlayer(photonCrtl.getClient().getPlayer()));
		 props.put("LOCAL_TEAM_FULL_NAME", homeDescriptor.teamFullName);
		 props.put("LOCAL_TEAM_SHORT_NAME", homeDescriptor.teamShortName);
		 props.put("LOCAL_TEAM_UNIFORM", homeDescriptor.teamUniform);
		 props.put("VISITING_TEAM_FULL_NAME", visitorDescriptor.teamFullName);
		 props.put("VISITING_TEAM_SHORT_NAME", visitorDescriptor.teamShortName);
		 props.put("VISITING_TEAM_UNIFORM", visitorDescriptor.teamUniform);
		
		
		 JSONObject retVal;
		 try
		 {
			 retVal = new JSONObject(props);
			 retVal.put("MATCH_PLAYERS_NUMBER", getMaxPlayersForGame());
			 retVal.put("MATCH_MAX_GOALS", getMaxGoalsForGame());
			 // Bot counts come from the descriptors and are 0 unless set on a TeamDescriptor after
			 // creation.
			 retVal.put("LOCAL_TEAM_BOTS", homeDescriptor.teamBots);
			 retVal.put("VISITING_TEAM_BOTS", visitorDescriptor.teamBots);
			
			 m_pInitString = retVal.toString();
		 }
		 catch(Exception e)
		 {
			 m_pInitString = "";
		 }
	 }
	 
	 
	/** 
	  * Returns the initialization string for the player, as it possesses all
	  * data that Soccer game needs for generating the Player instance */ 
	 public String getPlayerInitString()
	 {
		 // Uses the client's local player. The name falls back to the playerName custom property
		 // when getName is null, and PLAYER_ID comes from the ssid property; all values go into a
		 // Hashtable, so a null name or id throws NullPointerException.
		 Player player = PhotonController.getInstance().getClient().getPlayer();
		 
		 String deviceLanguage = "en";
		 String playerName;
		
		 Hashtable<String,String> props = new Hashtable<String, String>();
		 
		 //fall back to the custom property when the player has no name
		 if(player.getName()==null)
			 playerName = (String) player.m_customProperties.get("playerName");
		 else
			 playerName = player.getName();
		 
		 String playerId = (String) player.m_customProperties.get("ssid");
		 
		 props.put("PLAYER_NAME", playerName);
		 // Keeps only the language part of the default locale, e.g. en_US becomes en; a locale
		 // without a region stays whole.
		 deviceLanguage = Locale.getDefault().toString().split("_")[0].toLowerCase();
		 props.put("PLAYER_LANGUAGE", deviceLanguage);
		 props.put("PLAYER_ID",playerId);
		 
		 // Sent as the string true or false, matching the all-string Hashtable.
		 props.put("AUDIO_FX", ApplicationManager.playEffects ? "true" : "false");
		 JSONObject retVal = new JSONObject(props);
		 
		 return retVal.toString();
	 }

	 /*
	  * Invoke when game has finished. It decides which player is the winner and
	  * basing on this the points to add to the player account. If 
	  * player is the winner, the total game bet is added to its points, otherwise
	  * no points are added
	  * */
	 synchronized public void gameFinished(JSONObject gameFinishedParams)
	 {
		 //Were already called.
		 if( gameStatus == GAMESTATUS_FINISHED )  //by a previous 
			 return;
		 
		 // Set before parsing so that a repeated or concurrent call returns at the check above;
		 // together with synchronized, this makes the points step run once per game.
		 gameStatus = GAMESTATUS_FINISHED;
		 
		 //The json object bring a parm called "FINISH_REASON" that can be one of:
		 // END_OF_MATCH, ABANDON or ERROR
		 //If "END_OF_MATCH" then can check the home||visitor score
		 try 
		 {
			// getString throws when FINISH_REASON is absent, which the catch records as an error
			// with no result.
			gameFinishReason = gameFinishedParams.getString("FINISH_REASON");
			if(gameFinishReason.equalsIgnoreCase(FINISH_REASON_ERROR))
			{
				//I've been not rewarded because there was some error
				this.gameResult = GAMERESULT_NONE;
			}
			else if(gameFinishReason.equalsIgnoreCase(FINISH_REASON_ABANDON))
			{
				//an abandoned match counts as lost
				this.gameResult = GAMERESULT_LOOSER;
			}
			else
			{
				//Check the home||visitor score
				int homeScore = 0, visitorScore = 0;
				
				// Missing score keys count as 0.
				if(gameFinishedParams.has("LOCAL_TEAM_SCORE"))
					homeScore = gameFinishedParams.getInt("LOCAL_TEAM_SCORE");
				if(gameFinishedParams.has("VISITING_TEAM_SCORE"))
					visitorScore = gameFinishedParams.getInt("VISITING_TEAM_SCORE");
			
				// Stored before the comparison so that toString and getGameScoreForTeam report the
				// final score whatever the outcome.
				m_gameScore.put(GameDescriptor.HOME, homeScore);
				m_gameScore.put(GameDescriptor.VISITOR, visitorScore);
			
				//if home wins and my team is home, or visitor wins and my team is 
				//visitor
				if((homeScore  > visitorScore && myTeam.equalsIgnoreCase(GameDescriptor.HOME)) || 
						(visitorScore > homeScore && myTeam.equalsIgnoreCase(GameDescriptor.VISITOR)))
				{
					Log.d("ARSoccerWC","I AM THE WINNER");
					this.gameResult = GAMERESULT_WINNER;	
				}
				else
				{
					Log.d("ARSoccerWC","I LOST  THE GAME");
					this.gameResult = GAMERESULT_LOOSER;
				}
			}
		 } 
		 catch (Exception e) 
		 {
			 gameFinishReason = FINISH_REASON_ERROR;
			 this.gameResult = GAMERESULT_NONE;
		 }
		 
		 //now the points that player will gain
		 setupNewPlayerPoints();
	 }
	 
	 /**
	  * A winner gains totalGameBet, e.g. 800 in a two-player room; any other result adds 0, which
	  * addPoints still persists.
	  */
	 private void setupNewPlayerPoints()
	 {
		 if(this.gameResult == GAMERESULT_WINNER )
			 wonPoints = this.totalGameBet;     //gain the total game bet
		 else 
			 wonPoints = 0;						//no points gained
		
		 //add those points to the running points 
		 ApplicationManager.playerDescriptor.addPoints(wonPoints);
	 }
	 
	 
	 @Override
	 public final String toString(){
		 final Hashtable<String,Integer> results = new Hashtable<String,Integer>();
 
		 // Scores fall back to 0 when absent; the result is a JSON object with score_home,
		 // score_visitor and player_points, or {} if building it fails.
		 results.put("score_home", getGameScoreForTeam(GameDescriptor.HOME));
		 results.put("score_visitor", getGameScoreForTeam(GameDescriptor.VISITOR));
		 results.put("player_points", ApplicationManager.playerDescriptor.points);
		
		 String stringResults = "{}";
		 try
		 {
			 JSONObject ob = new JSONObject(results);
			 stringResults = ob.toString();
		 }
		 catch(Exception e){
		 }
		
		 return stringResults;
	 }
	
}

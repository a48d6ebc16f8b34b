/*
 * Runs a Photon load-balancing connection for the game on its own thread and passes network
 * callbacks on to the PhotonController singleton. run() sets the master server address and the
 * local player's custom properties, then services the peer every 25 ms until isRunning is cleared.
 * Connecting, joining, creating rooms and raising events are separate calls made alongside that
 * loop. Status changes, events and operation responses are dispatched by their codes to specific
 * controller callbacks, and the controller's general update callback is notified as well. The team
 * split and master election read getCurrentRoom() directly, so they expect the client to be inside
 * a room.
 */
package com.dalritix.arsoccer.caimanera.photon;

import android.util.Log;

import com.dalritix.arsoccer.caimanera.ApplicationManager;
import com.dalritix.arsoccer.caimanera.utils.Utilities;

import de.exitgames.api.loadbalancing.ClientState;
import de.exitgames.api.loadbalancing.LoadBalancingClient;
import de.exitgames.api.loadbalancing.Player;
import de.exitgames.client.photon.EventData;
import de.exitgames.client.photon.OperationResponse;
import de.exitgames.client.photon.StatusCode;
import de.exitgames.client.photon.TypedHashMap;
import de.exitgames.client.photon.enums.DebugLevel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotonClient extends LoadBalancingClient implements Runnable {

	public static final String TAG = "ARSoccerWC::PhotonClient";
	
	/**
	 * Feeds only the randomized values in setRoomProperties and setCustomPlayerProps.
	 */
	Random m_random = new Random();
	
	/**
	 * Counts events with code 1 received in onEvent; setEventCount lets callers reset it.
	 */
	int m_eventCount = 0;
	
	String appId = "YOUR_PHOTON_APP_ID";
	String serverAddress = "app-us.exitgamescloud.com"; 
	/**
	 * Joined to serverAddress as "host:port" when run() sets the master server address.
	 */
	long serverPort = 5055;
	
	/**
	 * volatile so that another thread setting it to false is seen by the service loop, which exits
	 * after finishing its current pass.
	 */
	public volatile boolean isRunning = false;

	@Override
	public void run() {
		Log.d(TAG, "AppID:" + appId);

		String userId = ApplicationManager.playerDescriptor.playerName;
		
		// Set before the loop starts, so a later connectToMaster targets this host and port.
		this.setMasterServerAddress(serverAddress + ":" + serverPort);
		
		// Set the custom player properties.
		getPlayer().m_customProperties.put("ssid", Utilities.getUUID());
		getPlayer().m_customProperties.put("playerName", userId);
		// The score is stored as a string, not a number.
		getPlayer().m_customProperties.put("playerScore", String.valueOf(ApplicationManager.playerDescriptor.points));
		
		this.setPlayerName(userId);

		// Each pass services the peer, which sends queued operations and dispatches incoming
		// callbacks on this thread, then refreshes the controller's traffic stats.
		this.isRunning = true;
		while (this.isRunning) {
			loadBalancingPeer.service();

			PhotonController.getInstance().updateTrafficStats();

			try {
				// The pause caps the loop at about 40 passes per second; an interrupt is only
				// printed and the loop keeps going.
				Thread.sleep(25);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void connectToMaster() {
		String userId = ApplicationManager.playerDescriptor.playerName;
		// Connects with the fixed game version "1.0" and the local player's name as user id.
		this.connectToMaster(appId, "1.0", userId);
	}

	public void setEventCount(int count) {
		m_eventCount = count;
	}

	public int getEventCount() {
		return m_eventCount;
	}

	public boolean joinRandomRoom() {
		// The same "mode" and "players" keys that createNewRoom exposes to the lobby, sent as
		// expected values so a random join looks for rooms whose values match.
		HashMap<Object, Object> customGameProperties = new HashMap<Object, Object>();
		customGameProperties.put("mode", ApplicationManager.gameDescriptor.getGameRoomType());
		customGameProperties.put("players", ApplicationManager.gameDescriptor.getMaxPlayersForGame());

		// The player count is cast to a byte, so it must fit in 0 to 127.
		return this.opJoinRandomRoom(customGameProperties,
				(byte) ApplicationManager.gameDescriptor.getMaxPlayersForGame());
	}

	public boolean joinSelectedRoom(String name) {
		// Joins by name and sends the local player's custom properties: ssid, playerName and
		// playerScore, as set in run().
		return this.opJoinRoom(name, getPlayer().m_customProperties);
	}

	public void createNewRoom(String name) {
		HashMap<Object, Object> customGameProperties = new HashMap<Object, Object>();
		customGameProperties.put("mode", ApplicationManager.gameDescriptor.getGameRoomType());
		customGameProperties.put("players", ApplicationManager.gameDescriptor.getMaxPlayersForGame());

		this.opCreateRoom(
				name,
				true,
				true,
				(byte) ApplicationManager.gameDescriptor.getMaxPlayersForGame(),
				customGameProperties,
				new String[] { "mode", // Key to filter by
						"players" });

	}
	
	/**
	 * Scans the room's player map for the smallest actor ID and reports whether that player is the
	 * local one. For example, with IDs 3, 1 and 2, only the client owning ID 1 gets true; the
	 * map's order does not matter.
	 */
	public boolean amIMaster() {
		Player master = null;
		PhotonClient client = PhotonController.getInstance().getClient();
		TypedHashMap<Integer, Player> setup = client.getCurrentRoom().getPlayers();			
		if(setup != null) {
			// The player with the lowest ID is the master
			for (Map.Entry<Integer, Player> pair : setup.entrySet()) {
				if(master == null) {
					master = pair.getValue();
				}
				else {
					long playerId = pair.getValue().getID();
					if(playerId < master.getID() ) {
						master = pair.getValue();						
					}					
				}
			}
		}		
		return master.isLocal();
	}
	
	/**
	 * Splits room players between HOME and VISITOR by alternating over the player map's iteration
	 * order. For example, players iterated as 1, 2, 3, 4 give HOME [1,3] and VISITOR [2,4].
	 * Returns the JSON string, or null without sending anything if building it throws.
	 */
	public String sendPlayersAndTeams() {
		
		JSONArray homePlayers = new JSONArray();
		JSONArray visitorPlayers = new JSONArray();
		JSONObject teams = new JSONObject();
		String teamsString = null;
		
		boolean homePlayer = true;
		
		PhotonClient client = PhotonController.getInstance().getClient();
		TypedHashMap<Integer, Player> setup = client.getCurrentRoom().getPlayers();			
		if(setup != null) {
			// Players are assigned to the teams alternately
			for (Map.Entry<Integer, Player> pair : setup.entrySet()) {
				if(homePlayer) {
					homePlayers.put(pair.getKey());
				}
				else {
					visitorPlayers.put(pair.getKey());
				}				
								
				if(homePlayer) {
					homePlayer = false;
				}
				else {
					homePlayer = true;
				}
				
			}
		}	
		
		// Send all players ordered with their team assignation
		try {
			teams.put("HOME", homePlayers);
			teams.put("VISITOR", visitorPlayers);
			
			teamsString = teams.toString();
		} catch (Exception e) {
			return teamsString;
		}		
		
		HashMap<Object, Object> teamMap = new HashMap<Object, Object>();
		// Key 10 carries the teams JSON; onEvent's code 1 branch counts such events and hands them
		// to onEventReceived.
		teamMap.put(10, teamsString);
		
		
		// Raised as event code 1 with the reliable flag set, on channel 0.
		loadBalancingPeer.opRaiseEvent((byte) 1, teamMap, true, (byte) 0);
		
		return teamsString;
	}
	
	public void setRoomProperties() {
		HashMap<Object, Object> customProps = new HashMap<Object, Object>();
		customProps.put("mode", ApplicationManager.gameDescriptor.getMaxPlayersForGame());
		// The values are random, and the controller is told at once rather than waiting for the
		// property-change event.
		customProps.put("players", m_random.nextInt(10));
		customProps.put("debug", 1);

		loadBalancingPeer.opSetCustomPropertiesOfRoom(customProps);
		PhotonController.getInstance().onPropertiesChanged();

	}

	public void setCustomPlayerProps() {
		HashMap<Object, Object> customProps = new HashMap<Object, Object>();

		// Picks one of two properties with equal chance: a "class" string such as "tank7", or an
		// integer "lvl" from 0 to 9.
		if (m_random.nextInt(2) > 0) {
			customProps.put("class", "tank" + m_random.nextInt(10));
		} else {
			customProps.put("lvl", m_random.nextInt(10));
		}

		loadBalancingPeer.opSetCustomPropertiesOfActor(getPlayer().getID(),
				customProps);
		PhotonController.getInstance().onPropertiesChanged();
	}

	@Override
	public void debugReturn(DebugLevel level, String message) {
		// Maps library debug levels to Android log priorities. OFF messages go to ASSERT under the
		// tag "CLIENT", and any other level is logged as an error.
		switch (level) {
		case ERROR:
			Log.e(TAG, message);
			break;
		case WARNING:
			Log.w(TAG, message);
			break;
		case INFO:
			Log.i(TAG, message);
			break;
		case ALL:
			Log.d(TAG, message);
			break;
		case OFF:
			Log.println(Log.ASSERT, "CLIENT", message);
			break;
		default:
			Log.e(TAG, message);
			break;
		}

	}

	@Override
	public void onStatusChanged(StatusCode statusCode) {
		// Base handling and the general update callback both run before getState() is read for the
		// checks below.
		super.onStatusChanged(statusCode);
		PhotonController.getInstance().onClientUpdateCallback();

		ClientState state = getState();

		Log.d(TAG, ">>>ONSTATUSCHANGED:" + state.toString() + "[" + statusCode.toString() + "]");
		
		switch (statusCode) {

		case Connect:
			// The connect callback fires only once the state is ConnectedToMaster.
			if (this.getState() == ClientState.ConnectedToMaster) {
				PhotonController.getInstance().onJoinedToMaster();
			}

			break;

		case Disconnect:
			// Disconnecting and Disconnected lead to the same onDisconnected call; any other state
			// is ignored.
			if (this.getState() == ClientState.Disconnecting) {
				PhotonController.getInstance().onDisconnected();
			} else if (this.getState() == ClientState.Disconnected) {
				PhotonController.getInstance().onDisconnected();
			}
			
			break;
		case ExceptionOnConnect:
			PhotonController.getInstance().onConnectingError();
			break;
		case TimeoutDisconnect:
			Log.d(TAG, "Connection timed out");
			PhotonController.getInstance().onTimeout();
			break;
		case DisconnectByServer:
			Log.d(TAG, "Disconnected by server");
			PhotonController.getInstance().onDisconnectByServer();
			break;
		// Both server-side disconnect codes share onDisconnectByServer.
		case DisconnectByServerLogic:
			Log.d(TAG, "Disconnected by server logic");
			PhotonController.getInstance().onDisconnectByServer();
			break;

		default:
			break;
		}

	}

	@Override
	public void onEvent(EventData eventData) {

		super.onEvent(eventData);

		Log.d(TAG, ">>>EVENTDATA:" + eventData.Code);

		// Code 1 is the code sendPlayersAndTeams raises; codes not listed here only trigger the
		// general update below.
		switch (eventData.Code) {
		case -26:
		case -27:
			PhotonController.getInstance().onGameListUpdated();
			break;
		case -2:
			PhotonController.getInstance().onAnotherPlayerLeave();
			break;
		case -1:
			PhotonController.getInstance().onPlayerJoined();
			break;
		case -3:
			PhotonController.getInstance().onPropertiesChanged();
			break;
		case 1:
			m_eventCount++;
			PhotonController.getInstance().onEventReceived(eventData);
			break;
		}

		PhotonController.getInstance().onClientUpdateCallback();

	}

	@Override
	public void onOperationResponse(OperationResponse operationResponse) {
	
		String code = String.valueOf(operationResponse.OperationCode);
		
		Log.d(TAG, ">>>OPERATION_RESPONSE:" + code);

		// The response is logged before the base class processes it.
		super.onOperationResponse(operationResponse);

		switch (operationResponse.OperationCode) {

		case -28:
			Log.d(TAG, "OnLeave");
			break;
		case -30:
			Log.d(TAG, "Join Game Codes:" + operationResponse.ReturnCode + "/" + operationResponse.DebugMessage);
			break;
		case -31:
			Log.d(TAG, "Codes:" + operationResponse.ReturnCode + "/" + operationResponse.DebugMessage);
			// On this return code a room is created and the method returns early, skipping the
			// final update callback.
			if (operationResponse.ReturnCode == 32760) {
				// No room could be joined: create a new one with a unique name
				Date d2 = new Date();
				// The name combines a UUID with the current time text.
				createNewRoom(Utilities.getUUID() + "-" + d2.toString());
				return;
			}
			break;
		case -29:
			Log.d(TAG, "Join New Game Codes:" + operationResponse.ReturnCode + "/" + operationResponse.DebugMessage);
			break;
		case -27:
			PhotonController.getInstance().onJoinedToLobby();
			// Traffic stats are turned on here and off on code -2, so the stats refreshed in run()
			// are only collected between these two responses.
			loadBalancingPeer.setTrafficStatsEnabled(true);
			break;
		
		case -2:
			PhotonController.getInstance().onLeave();
			loadBalancingPeer.setTrafficStatsEnabled(false);
			break;

		}
		PhotonController.getInstance().onClientUpdateCallback();

	}

}

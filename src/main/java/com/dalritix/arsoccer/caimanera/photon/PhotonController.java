/*
 * Tracks the network session state of one shared controller and relays connection, room and event
 * callbacks from the PhotonClient to one registered PhotonListener. A caller gets it with
 * getInstance, calls initialize to create the client, sets a listener, then calls connect. connect
 * starts a background thread that moves the state from disconnected, through connecting, to lobby,
 * and then joins or creates a room. The client's callbacks (onJoinedToLobby, onDisconnected,
 * onTimeout and the rest) write m_currentState, which that thread polls, and then ask the listener
 * to refresh its menu, room list or statistics.
 */
package com.dalritix.arsoccer.caimanera.photon;

import android.util.Log;

import com.dalritix.arsoccer.caimanera.utils.Utilities;

import de.exitgames.api.loadbalancing.Player;
import de.exitgames.client.photon.EventData;
import de.exitgames.client.photon.TypedHashMap;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PhotonController {
	
	public interface PhotonListener {
		void onUpdateStatistics();
		void onUpdateRoomList();
		void onTeamsSet(String teams);
		void onUpdateMenu();
		void onDisconnected(int reason);
		void onTimeout();
		void onError(int errorcode, String error);
		void onUpdateTrafficStats();
	}
	
	/**
	 * Reason codes passed to PhotonListener.onDisconnected: 0 for a normal disconnect, 1 after a
	 * timeout, 2 for a connection error or a disconnect by the server.
	 */
	public static final int REASON_DISCONNECT = 0;
	public static final int REASON_TIMEOUT = 1;
	public static final int REASON_ERROR = 2;
	
	/**
	 * Values of m_currentState. The connect thread acts only on INITCONNECTION and LOBBY, idles in
	 * every other state, and ends on DISCONNECTED.
	 */
	public static final int STATE_DISCONNECTED = 1;
	public static final int STATE_LOBBY = 2;
	public static final int STATE_GAME = 3;
	public static final int STATE_DISCONNECTING = 4;
	public static final int STATE_CONNECTING = 5;
	public static final int STATE_INITCONNECTION = 6;
	public static final int STATE_ROOM_CONNECTING = 7;
	
	private static PhotonController _controller;

	private static final String TAG = "ARSoccerWC::PhotonController";
	
	/**
	 * Volatile because client callbacks write it while the connect thread's loop reads it.
	 */
	private volatile int m_currentState = STATE_DISCONNECTED;
	
	private PhotonClient m_client;
	private PhotonListener m_listener;
	public boolean autoConnect;
	private boolean m_forceDisconnect;
	
	/**
	 * Creates the one shared instance on first use. It is synchronized so that two threads calling
	 * it first cannot create two instances.
	 */
	public static final synchronized PhotonController getInstance() 
	{
        if (_controller == null) //if there is no instance available... create new one
        	_controller = new PhotonController();

        return _controller;
    }
	
	/**
	 * An existing client is kept, so a second call does not replace the connection and only resets
	 * autoConnect.
	 */
	public void initialize() 
	{
		autoConnect = false;
		if(m_client == null)
			m_client = new PhotonClient();
		
	}

	public void setListener(PhotonListener listener)
	{
		m_listener = listener;
	}
	
	
	public void onClientUpdateCallback() {
		Log.d(TAG, "AppID in the client response:" + m_client.getAppId() + "[" + m_client.getMasterServerAddress());
	    // When the client still carries the literal "demo" id while pointed at a host containing
	    // "exitgamescloud", the id is blanked and the listener gets error code 1. Any other id or
	    // address passes unchanged.
	    if (m_client.getAppId().equals("demo") && m_client.getMasterServerAddress().contains("exitgamescloud"))
	    {
	        m_client.setAppId("");
	        if(m_listener != null)
	        	m_listener.onError(1, "Error: default appId in use. Customize your appId in DemoClient.java");
	    }

	}
	
	public int getState() 
	{
		return m_currentState;
	}
	
	public void setState(int value)
	{
		m_currentState = value;
	}
	
	
	
	public PhotonClient getClient() { return m_client; }
	
	/**
	 * Each map-valued parameter is searched for key 10, first as an Integer key and then, if
	 * nothing has been found yet, as a Byte key. A later map with an Integer key 10 replaces an
	 * earlier result. teamSet is called even when nothing matched, passing null. A value under key
	 * 10 that is not a String throws ClassCastException.
	 */
	public void onEventReceived(EventData eventData) {
		Log.d(TAG, "onEventReceived:" + m_client.getEventCount());
		TypedHashMap<Byte, Object> eventParameters = eventData.Parameters;
		String teams = null;
		
		 // search for the teams descriptor (key 10) in the event's map parameters
		
		 for (Map.Entry<Byte, Object> parameter: eventParameters.entrySet()) {
			 if(parameter != null && parameter.getValue() != null && parameter.getValue() instanceof HashMap<?, ?>) {
				 HashMap<?, ?> teamsDescriptor = (HashMap<?, ?> )parameter.getValue();
				 for(Map.Entry<?, ?> entry : teamsDescriptor.entrySet())
				 {
					 Object b = entry.getKey();
					 if(b instanceof Integer && ((Integer)b).intValue() == 10)
						 teams  = (String)entry.getValue();
					 Log.d("ARSoccerWC", "GOT " + entry.getKey()+ "[" + entry.getValue() + "]");
				 }
				 if(teams == null) {
					 teams = (String)teamsDescriptor.get((byte) 10);
				 }
				 
			 }			
			 
		 }  
		 teamSet(teams);
	 }
	
	
	
	public void teamSet(String teams) {
		if(m_listener != null)
			m_listener.onTeamsSet(teams);
	}
	
	/**
	 * Scans the current room's players in order and returns the first whose ID matches. It returns
	 * null when none matches or the room has no player map, and it needs getCurrentRoom to return
	 * a room.
	 */
	public Player getPlayerWithId(int id) {
		Player p = null;
		TypedHashMap<Integer, Player> players = getInstance().getClient().getCurrentRoom().getPlayers();
		if(players != null) {
			for(Map.Entry<Integer, Player> player : players.entrySet()) {
				if(player.getValue().getID() == id) {
					p = player.getValue();
					break;
				}
			}
		}
		
		return p;
	}
	
	public void onPropertiesChanged() {
		if(m_listener != null) {
			m_listener.onUpdateStatistics();
			m_listener.onUpdateRoomList();
		}

	}
	
	public void onGameListUpdated() {
		if(m_listener != null)
			m_listener.onUpdateRoomList();

	}
	
	public void onJoinedToMaster() {
		Log.i("ARSoccerWC", "ON JOINED TO MASTER");
	}
	
	/**
	 * Reports a failed connection to the listener with REASON_ERROR and leaves m_currentState
	 * unchanged.
	 */
	public void onConnectingError() {
		if(m_listener != null) {
			m_listener.onUpdateMenu();
			m_listener.onDisconnected(REASON_ERROR);
		}
	}
	
	public void onDisconnected() {
		// The state is set before notifying, so onUpdateMenu sees STATE_DISCONNECTED. A forced
		// disconnect is done, so its flag no longer applies to a later connection.
		m_currentState = STATE_DISCONNECTED;
		m_forceDisconnect = false;
		if(m_listener != null) {
			m_listener.onUpdateMenu();
			m_listener.onDisconnected(REASON_DISCONNECT);
		}
	}
	
	/**
	 * Only marks the transition so the menu can show it; onDisconnected later sets the final
	 * state.
	 */
	public void onDisconnecting() {
		m_currentState = STATE_DISCONNECTING;
		if(m_listener != null) {
			m_listener.onUpdateMenu();
		}
	}
	
	/**
	 * The listener gets three calls in this order: a menu refresh, the timeout notice, then
	 * onDisconnected with REASON_TIMEOUT.
	 */
	public void onTimeout() {
		m_currentState = STATE_DISCONNECTED;
		if(m_listener != null) {
			m_listener.onUpdateMenu();
			m_listener.onTimeout();
			m_listener.onDisconnected(REASON_TIMEOUT);
		}
	}
	
	public void onDisconnectByServer() {
		m_currentState = STATE_DISCONNECTED;
		if(m_listener != null) {
			m_listener.onUpdateMenu();
			m_listener.onDisconnected(REASON_ERROR);
		}
	}
	
	/**
	 * The force flag is consumed by onJoinedToLobby or cleared by onDisconnected. A lobby join
	 * that arrives before the disconnect completes leaves the lobby and disconnects again.
	 */
	public void disconnect(boolean force) {
		m_forceDisconnect = force;
		Log.i("ARSoccerWC"," DISCONNECTING... I guess");
		getClient().disconnect();
	}
	
	public void connect(boolean autoConnect) {
		this.autoConnect = autoConnect;
		// Calls made while connecting, disconnecting or in a game do nothing except store
		// autoConnect.
		if(m_currentState == STATE_DISCONNECTED || m_currentState == STATE_LOBBY) {
			Thread t = new Thread() {
			
				@Override
				public void run() {
					boolean running = true;
	
					// From DISCONNECTED the loop starts a master connection; from LOBBY it keeps
					// LOBBY and goes straight to room matching.
					m_currentState = (m_currentState == STATE_DISCONNECTED)? STATE_INITCONNECTION : m_currentState; 
					// Polls every 500 ms. CONNECTING has no case, so the loop idles until
					// onJoinedToLobby sets LOBBY, or until a disconnect callback sets
					// DISCONNECTED, which ends the thread.
					while(running && m_currentState != STATE_DISCONNECTED) {
						switch(m_currentState) {
							case STATE_INITCONNECTION: 
								m_currentState = STATE_CONNECTING;
								getClient().connectToMaster();
								break;
							case STATE_LOBBY:
								
								// When no random room can be joined, a new room is created and
								// named from the device UUID and the current epoch milliseconds,
								// so rooms created by the same device get different names.
								if(!getClient().joinRandomRoom()) {
									Date d = new Date();
									getClient().createNewRoom(Utilities.getUUID() + "-" + d.getTime());
								}
								// The thread ends after one matching attempt; entering the room is
								// reported later through onPlayerJoined.
								running = false;
								break;
						}
						try { Thread.sleep(500); } catch(Exception e) {}
					}
				}
			};
			
			t.start();
		}

	}
	public void onLeave() {
		Log.d(TAG, "On Leave");
	}
	
	/**
	 * Setting LOBBY here is the signal the connect thread polls for before it matches a room.
	 */
	public void onJoinedToLobby() {
		Log.d(TAG, "Joined to lobby");
		m_currentState = STATE_LOBBY;
		if(m_listener != null)
			m_listener.onUpdateMenu();
		
		if(m_forceDisconnect) {
			m_forceDisconnect = false;
			getClient().loadBalancingPeer.opLeaveLobby();
			getClient().disconnect();
		}
		
	}
	
	/**
	 * A join seen while still in LOBBY is taken as this client entering the room and moves the
	 * state to GAME. In any other state it is treated as another player joining.
	 */
	public void onPlayerJoined() {
		if(m_currentState == STATE_LOBBY) {
			Log.d(TAG, "Entered to the room");
			m_currentState = STATE_GAME;
			if(m_listener != null) {
				m_listener.onUpdateMenu();
				m_listener.onUpdateRoomList();
			}
		} else { 
			onAnotherPlayerJoined();	
		}
	}
	
	public void onAnotherPlayerJoined() {
		Log.d(TAG, "New player entered game");

		if(m_listener != null) {
			m_listener.onUpdateStatistics();
			m_listener.onUpdateRoomList();
		}
	}

	public void onAnotherPlayerLeave() {
		Log.d(TAG, "Player leave game. Bye, player!");
		if(m_listener != null) {
			m_listener.onUpdateStatistics();
			m_listener.onUpdateRoomList();
		}
	}
	
	public void updateTrafficStats() {
		if(m_listener != null)
			m_listener.onUpdateTrafficStats();
	}

}

// In-process stand-in of the Photon LoadBalancing client, used only so the project's code runs:
// no networking; clients in one process meet in rooms held in memory.
package de.exitgames.api.loadbalancing;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import de.exitgames.client.photon.EventData;
import de.exitgames.client.photon.OperationResponse;
import de.exitgames.client.photon.StatusCode;
import de.exitgames.client.photon.enums.DebugLevel;

/**
 * Operations may be called from any thread; callbacks are queued and delivered only from
 * loadBalancingPeer.service(), on the thread that calls it.
 */
public class LoadBalancingClient
{
	public LoadBalancingPeer loadBalancingPeer;

	private final ConcurrentLinkedQueue<Object> callbacks = new ConcurrentLinkedQueue<Object>();
	private final Player player = new Player(null, -1, true);
	private volatile ClientState state = ClientState.Uninitialized;
	private volatile String appId = "";
	private volatile String masterServerAddress = "";
	private volatile String userId;
	private volatile Room currentRoom;

	// Guarded by LocalServer.LOCK.
	ServerRoom serverRoom;
	int actorNr = -1;

	public LoadBalancingClient()
	{
		loadBalancingPeer = new LoadBalancingPeer(this);
	}

	public boolean connectToMaster(String appId, String gameVersion, String playerName)
	{
		synchronized (LocalServer.LOCK)
		{
			if (state != ClientState.Uninitialized && state != ClientState.Disconnected)
			{
				return false;
			}
			this.appId = appId == null ? "" : appId;
			this.userId = playerName;
			state = ClientState.ConnectedToMaster;
			enqueue(StatusCode.Connect);
			// The lobby is joined automatically; the state becomes JoinedLobby when this is delivered.
			enqueue(LocalServer.response((byte) 229, 0, null));
			return true;
		}
	}

	public void disconnect()
	{
		synchronized (LocalServer.LOCK)
		{
			LocalServer.leave(this);
			state = ClientState.Disconnected;
			// Like a closed connection, anything not yet delivered is dropped.
			callbacks.clear();
			enqueue(StatusCode.Disconnect);
		}
	}

	public boolean opJoinRandomRoom(HashMap<Object, Object> expectedCustomRoomProperties, byte maxPlayers)
	{
		return LocalServer.joinRandom(this, expectedCustomRoomProperties, maxPlayers & 0xFF);
	}

	public boolean opJoinRoom(String roomName, HashMap<Object, Object> actorProperties)
	{
		return LocalServer.join(this, roomName, actorProperties);
	}

	public boolean opCreateRoom(String roomName, boolean isVisible, boolean isOpen, byte maxPlayers,
			HashMap<Object, Object> customRoomProperties, String[] propsListedInLobby)
	{
		return LocalServer.create(this, roomName, isVisible, isOpen, maxPlayers & 0xFF, customRoomProperties);
	}

	public Room getCurrentRoom()
	{
		return currentRoom;
	}

	public Player getPlayer()
	{
		return player;
	}

	public void setPlayerName(String name)
	{
		player.setName(name);
	}

	public ClientState getState()
	{
		return state;
	}

	public String getAppId()
	{
		return appId;
	}

	public void setAppId(String appId)
	{
		this.appId = appId == null ? "" : appId;
	}

	public String getMasterServerAddress()
	{
		return masterServerAddress;
	}

	public void setMasterServerAddress(String address)
	{
		this.masterServerAddress = address == null ? "" : address;
	}

	public void debugReturn(DebugLevel level, String message)
	{
	}

	public void onStatusChanged(StatusCode statusCode)
	{
	}

	public void onEvent(EventData eventData)
	{
	}

	public void onOperationResponse(OperationResponse operationResponse)
	{
	}

	// ---- used by LoadBalancingPeer and LocalServer ----

	void enqueue(Object callback)
	{
		callbacks.add(callback);
	}

	void setState(ClientState state)
	{
		this.state = state;
	}

	void setCurrentRoom(Room room)
	{
		this.currentRoom = room;
	}

	/** The name a join uses: the one set by setPlayerName, else the userId given on connect. */
	String joinName()
	{
		String name = player.getName();
		return name != null ? name : userId;
	}

	boolean isInLobbyOrMaster()
	{
		return serverRoom == null && (state == ClientState.ConnectedToMaster || state == ClientState.JoinedLobby);
	}

	void leaveLobby()
	{
		synchronized (LocalServer.LOCK)
		{
			if (state == ClientState.JoinedLobby)
			{
				state = ClientState.ConnectedToMaster;
			}
		}
	}

	void deliverCallbacks()
	{
		Object callback;
		while ((callback = callbacks.poll()) != null)
		{
			if (callback instanceof StatusCode)
			{
				onStatusChanged((StatusCode) callback);
			}
			else if (callback instanceof EventData)
			{
				onEvent((EventData) callback);
			}
			else if (callback instanceof OperationResponse)
			{
				OperationResponse response = (OperationResponse) callback;
				if (response.OperationCode == (byte) 229 && response.ReturnCode == 0)
				{
					synchronized (LocalServer.LOCK)
					{
						if (state == ClientState.ConnectedToMaster)
						{
							state = ClientState.JoinedLobby;
						}
					}
				}
				onOperationResponse(response);
			}
		}
	}
}

// In-process stand-in of the Photon LoadBalancing client, used only so the project's code runs:
// no networking; clients in one process meet in rooms held in memory.
package de.exitgames.api.loadbalancing;

import java.util.HashMap;

public class LoadBalancingPeer
{
	private final LoadBalancingClient client;
	private volatile boolean trafficStatsEnabled;

	LoadBalancingPeer(LoadBalancingClient client)
	{
		this.client = client;
	}

	/** Delivers the client's queued callbacks, in order, on the calling thread. */
	public void service()
	{
		client.deliverCallbacks();
	}

	public boolean opRaiseEvent(byte eventCode, HashMap<Object, Object> data, boolean sendReliable, byte channelId)
	{
		return LocalServer.raiseEvent(client, eventCode, data);
	}

	public boolean opSetCustomPropertiesOfRoom(HashMap<Object, Object> properties)
	{
		return LocalServer.setRoomProperties(client, properties);
	}

	public boolean opSetCustomPropertiesOfActor(int actorNr, HashMap<Object, Object> properties)
	{
		return LocalServer.setActorProperties(client, actorNr, properties);
	}

	public boolean opLeaveLobby()
	{
		client.leaveLobby();
		return true;
	}

	public void setTrafficStatsEnabled(boolean enabled)
	{
		trafficStatsEnabled = enabled;
	}
}

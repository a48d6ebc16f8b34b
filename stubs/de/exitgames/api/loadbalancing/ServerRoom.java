// In-process stand-in of the Photon LoadBalancing client, used only so the project's code runs:
// no networking; clients in one process meet in rooms held in memory.
package de.exitgames.api.loadbalancing;

import java.util.HashMap;
import java.util.LinkedHashMap;

/** A room as the in-memory server holds it. Guarded by LocalServer.LOCK. */
final class ServerRoom
{
	final String name;
	final int maxPlayers;
	final boolean open;
	final boolean visible;
	final HashMap<Object, Object> properties = new HashMap<Object, Object>();
	final LinkedHashMap<Integer, LoadBalancingClient> clients = new LinkedHashMap<Integer, LoadBalancingClient>();
	final HashMap<Integer, String> names = new HashMap<Integer, String>();
	final HashMap<Integer, HashMap<Object, Object>> actorProperties = new HashMap<Integer, HashMap<Object, Object>>();
	int nextActorNr = 1;

	ServerRoom(String name, int maxPlayers, boolean open, boolean visible)
	{
		this.name = name;
		this.maxPlayers = maxPlayers;
		this.open = open;
		this.visible = visible;
	}

	boolean isFull()
	{
		return maxPlayers > 0 && clients.size() >= maxPlayers;
	}
}

// In-process stand-in of the Photon LoadBalancing client, used only so the project's code runs:
// no networking; clients in one process meet in rooms held in memory.
package de.exitgames.api.loadbalancing;

import java.util.HashMap;

import de.exitgames.client.photon.TypedHashMap;

/** One client's view of a room. Its maps are replaced on each change, never mutated. */
public class Room
{
	private final String name;
	private volatile TypedHashMap<Integer, Player> players = new TypedHashMap<Integer, Player>();
	private volatile HashMap<Object, Object> customProperties = new HashMap<Object, Object>();
	private volatile int maxPlayers;
	private volatile boolean open;
	private volatile boolean visible;

	Room(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public TypedHashMap<Integer, Player> getPlayers()
	{
		return players;
	}

	/** 0 means no limit. */
	public int getMaxPlayers()
	{
		return maxPlayers;
	}

	public boolean isOpen()
	{
		return open;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public HashMap<Object, Object> getCustomProperties()
	{
		return customProperties;
	}

	void update(TypedHashMap<Integer, Player> players, HashMap<Object, Object> customProperties, int maxPlayers,
			boolean open, boolean visible)
	{
		this.maxPlayers = maxPlayers;
		this.open = open;
		this.visible = visible;
		this.customProperties = customProperties;
		this.players = players;
	}
}

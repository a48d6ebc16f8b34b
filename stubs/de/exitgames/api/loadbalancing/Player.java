// In-process stand-in of the Photon LoadBalancing client, used only so the project's code runs:
// no networking; clients in one process meet in rooms held in memory.
package de.exitgames.api.loadbalancing;

import java.util.HashMap;

public class Player
{
	/** Replaced by a new map (never mutated) for remote players when their properties change. */
	public volatile HashMap<Object, Object> m_customProperties = new HashMap<Object, Object>();
	public boolean m_isLocal;

	private volatile String name;
	private volatile int id;

	Player(String name, int id, boolean isLocal)
	{
		this.name = name;
		this.id = id;
		this.m_isLocal = isLocal;
	}

	public String getName()
	{
		return name;
	}

	public int getID()
	{
		return id;
	}

	public boolean isLocal()
	{
		return m_isLocal;
	}

	void setName(String name)
	{
		this.name = name;
	}

	void setID(int id)
	{
		this.id = id;
	}
}

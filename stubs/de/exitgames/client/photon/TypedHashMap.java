// In-process stand-in of the Photon LoadBalancing client, used only so the project's code runs:
// no networking; clients in one process meet in rooms held in memory.
package de.exitgames.client.photon;

import java.util.HashMap;

public class TypedHashMap<K, V> extends HashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	public TypedHashMap()
	{
		super();
	}
}

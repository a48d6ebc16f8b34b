// In-process stand-in of the Photon LoadBalancing client, used only so the project's code runs:
// no networking; clients in one process meet in rooms held in memory.
package de.exitgames.client.photon;

public class EventData
{
	public byte Code;
	public TypedHashMap<Byte, Object> Parameters = new TypedHashMap<Byte, Object>();
}

// In-process stand-in of the Photon LoadBalancing client, used only so the project's code runs:
// no networking; clients in one process meet in rooms held in memory.
package de.exitgames.client.photon;

public class OperationResponse
{
	public byte OperationCode;
	public short ReturnCode;
	public String DebugMessage;
	public TypedHashMap<Byte, Object> Parameters = new TypedHashMap<Byte, Object>();
}

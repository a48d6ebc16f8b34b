// In-process stand-in of the Photon LoadBalancing client, used only so the project's code runs:
// no networking; clients in one process meet in rooms held in memory.
package de.exitgames.api.loadbalancing;

public enum ClientState
{
	Uninitialized, ConnectedToMaster, JoinedLobby, Joined, Disconnecting, Disconnected
}

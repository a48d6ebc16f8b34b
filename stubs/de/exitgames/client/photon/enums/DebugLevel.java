// In-process stand-in of the Photon LoadBalancing client, used only so the project's code runs:
// no networking; clients in one process meet in rooms held in memory.
package de.exitgames.client.photon.enums;

public enum DebugLevel
{
	OFF, ERROR, WARNING, INFO, ALL
}

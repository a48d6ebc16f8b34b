// In-process stand-in of the Photon LoadBalancing client, used only so the project's code runs:
// no networking; clients in one process meet in rooms held in memory.
package de.exitgames.api.loadbalancing;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import de.exitgames.client.photon.EventData;
import de.exitgames.client.photon.OperationResponse;
import de.exitgames.client.photon.TypedHashMap;

/** The shared in-memory "server": rooms of all clients in this process. */
final class LocalServer
{
	static final Object LOCK = new Object();

	private static final byte OP_JOIN_RANDOM = (byte) 225;
	private static final byte OP_JOIN = (byte) 226;
	private static final byte OP_CREATE = (byte) 227;
	private static final byte EV_JOIN = (byte) 255;
	private static final byte EV_LEAVE = (byte) 254;
	private static final byte EV_PROPERTIES = (byte) 253;
	private static final byte KEY_DATA = (byte) 245;
	private static final byte KEY_PROPERTIES = (byte) 251;
	private static final byte KEY_TARGET_ACTOR = (byte) 253;
	private static final byte KEY_ACTOR = (byte) 254;

	private static final LinkedHashMap<String, ServerRoom> rooms = new LinkedHashMap<String, ServerRoom>();

	private LocalServer()
	{
	}

	static OperationResponse response(byte operationCode, int returnCode, String debugMessage)
	{
		OperationResponse response = new OperationResponse();
		response.OperationCode = operationCode;
		response.ReturnCode = (short) returnCode;
		response.DebugMessage = debugMessage;
		return response;
	}

	private static EventData event(byte code, int actorNr)
	{
		EventData event = new EventData();
		event.Code = code;
		event.Parameters.put(KEY_ACTOR, actorNr);
		return event;
	}

	static boolean joinRandom(LoadBalancingClient client, HashMap<Object, Object> expected, int maxPlayers)
	{
		synchronized (LOCK)
		{
			if (!client.isInLobbyOrMaster())
			{
				return false;
			}
			for (ServerRoom room : rooms.values())
			{
				// The filter is compared here with every custom property the room holds, unlike
				// the Photon server, which matches expected properties only against the properties
				// listed for the lobby.
				if (room.open && room.visible && !room.isFull()
						&& (maxPlayers == 0 || room.maxPlayers == maxPlayers) && matches(room.properties, expected))
				{
					enter(room, client, OP_JOIN_RANDOM);
					return true;
				}
			}
			client.enqueue(response(OP_JOIN_RANDOM, 32760, "No match found"));
			return true;
		}
	}

	private static boolean matches(HashMap<Object, Object> properties, HashMap<Object, Object> expected)
	{
		if (expected == null)
		{
			return true;
		}
		for (Map.Entry<Object, Object> entry : expected.entrySet())
		{
			if (!properties.containsKey(entry.getKey()))
			{
				return false;
			}
			Object value = properties.get(entry.getKey());
			if (value == null ? entry.getValue() != null : !value.equals(entry.getValue()))
			{
				return false;
			}
		}
		return true;
	}

	static boolean create(LoadBalancingClient client, String name, boolean visible, boolean open, int maxPlayers,
			HashMap<Object, Object> properties)
	{
		synchronized (LOCK)
		{
			if (!client.isInLobbyOrMaster())
			{
				return false;
			}
			String roomName = name != null ? name : UUID.randomUUID().toString();
			if (rooms.containsKey(roomName))
			{
				client.enqueue(response(OP_CREATE, 32766, "A game with the specified id already exists."));
				return true;
			}
			ServerRoom room = new ServerRoom(roomName, maxPlayers, open, visible);
			if (properties != null)
			{
				room.properties.putAll(properties);
			}
			rooms.put(roomName, room);
			enter(room, client, OP_CREATE);
			return true;
		}
	}

	static boolean join(LoadBalancingClient client, String name, HashMap<Object, Object> actorProperties)
	{
		synchronized (LOCK)
		{
			if (!client.isInLobbyOrMaster())
			{
				return false;
			}
			HashMap<Object, Object> own = client.getPlayer().m_customProperties;
			if (actorProperties != null && actorProperties != own)
			{
				own.putAll(actorProperties);
			}
			ServerRoom room = name == null ? null : rooms.get(name);
			if (room == null)
			{
				client.enqueue(response(OP_JOIN, 32758, "Game does not exist"));
			}
			else if (!room.open)
			{
				client.enqueue(response(OP_JOIN, 32764, "Game closed"));
			}
			else if (room.isFull())
			{
				client.enqueue(response(OP_JOIN, 32765, "Game full"));
			}
			else
			{
				enter(room, client, OP_JOIN);
			}
			return true;
		}
	}

	/** Adds the client to the room, updates every view, then queues the response and join events. */
	private static void enter(ServerRoom room, LoadBalancingClient client, byte operationCode)
	{
		int actorNr = room.nextActorNr++;
		Player local = client.getPlayer();
		room.clients.put(actorNr, client);
		room.names.put(actorNr, client.joinName());
		room.actorProperties.put(actorNr, new HashMap<Object, Object>(local.m_customProperties));

		local.setID(actorNr);
		client.actorNr = actorNr;
		client.serverRoom = room;
		client.setCurrentRoom(new Room(room.name));
		client.setState(ClientState.Joined);
		refreshViews(room);

		// This response carries return code 0 and an empty parameter map; the Photon server's join
		// and create responses carry parameters such as the new actor number. Here that number
		// reaches the client only through the fields set above.
		client.enqueue(response(operationCode, 0, null));
		for (LoadBalancingClient member : room.clients.values())
		{
			member.enqueue(event(EV_JOIN, actorNr));
		}
	}

	/** Takes the client out of its room, if any; the others get the leave event. */
	static void leave(LoadBalancingClient client)
	{
		synchronized (LOCK)
		{
			ServerRoom room = client.serverRoom;
			client.serverRoom = null;
			client.setCurrentRoom(null);
			if (room == null)
			{
				return;
			}
			int actorNr = client.actorNr;
			client.actorNr = -1;
			client.getPlayer().setID(-1);
			room.clients.remove(actorNr);
			room.names.remove(actorNr);
			room.actorProperties.remove(actorNr);
			if (room.clients.isEmpty())
			{
				rooms.remove(room.name);
				return;
			}
			refreshViews(room);
			for (LoadBalancingClient member : room.clients.values())
			{
				member.enqueue(event(EV_LEAVE, actorNr));
			}
		}
	}

	static boolean raiseEvent(LoadBalancingClient client, byte code, HashMap<Object, Object> data)
	{
		synchronized (LOCK)
		{
			ServerRoom room = client.serverRoom;
			if (room == null)
			{
				return false;
			}
			for (Map.Entry<Integer, LoadBalancingClient> entry : room.clients.entrySet())
			{
				if (entry.getValue() == client)
				{
					continue;
				}
				EventData event = event(code, client.actorNr);
				event.Parameters.put(KEY_DATA, data == null ? null : new HashMap<Object, Object>(data));
				entry.getValue().enqueue(event);
			}
			return true;
		}
	}

	static boolean setRoomProperties(LoadBalancingClient client, HashMap<Object, Object> properties)
	{
		synchronized (LOCK)
		{
			ServerRoom room = client.serverRoom;
			if (room == null)
			{
				return false;
			}
			if (properties != null)
			{
				room.properties.putAll(properties);
			}
			refreshViews(room);
			sendPropertiesChanged(room, client, 0, properties);
			return true;
		}
	}

	static boolean setActorProperties(LoadBalancingClient client, int actorNr, HashMap<Object, Object> properties)
	{
		synchronized (LOCK)
		{
			ServerRoom room = client.serverRoom;
			if (room == null || !room.clients.containsKey(actorNr))
			{
				return false;
			}
			if (properties != null)
			{
				room.actorProperties.get(actorNr).putAll(properties);
				Player owner = room.clients.get(actorNr).getPlayer();
				if (owner == client.getPlayer())
				{
					// The caller's own map, changed on the caller's thread.
					if (properties != owner.m_customProperties)
					{
						owner.m_customProperties.putAll(properties);
					}
				}
				else
				{
					// Another client's map: replace it rather than change it under its threads.
					HashMap<Object, Object> merged = new HashMap<Object, Object>(owner.m_customProperties);
					merged.putAll(properties);
					owner.m_customProperties = merged;
				}
			}
			refreshViews(room);
			sendPropertiesChanged(room, client, actorNr, properties);
			return true;
		}
	}

	private static void sendPropertiesChanged(ServerRoom room, LoadBalancingClient sender, int targetActorNr,
			HashMap<Object, Object> properties)
	{
		for (LoadBalancingClient member : room.clients.values())
		{
			EventData event = event(EV_PROPERTIES, sender.actorNr);
			event.Parameters.put(KEY_TARGET_ACTOR, targetActorNr);
			event.Parameters.put(KEY_PROPERTIES,
					properties == null ? new HashMap<Object, Object>() : new HashMap<Object, Object>(properties));
			member.enqueue(event);
		}
	}

	/** Gives every member's Room view new maps. Remote Player objects are kept, their properties replaced. */
	private static void refreshViews(ServerRoom room)
	{
		for (Map.Entry<Integer, LoadBalancingClient> self : room.clients.entrySet())
		{
			LoadBalancingClient member = self.getValue();
			Room view = member.getCurrentRoom();
			TypedHashMap<Integer, Player> old = view.getPlayers();
			TypedHashMap<Integer, Player> players = new TypedHashMap<Integer, Player>();
			for (Integer actorNr : room.clients.keySet())
			{
				if (actorNr.equals(self.getKey()))
				{
					players.put(actorNr, member.getPlayer());
					continue;
				}
				Player player = old.get(actorNr);
				if (player == null || player.isLocal())
				{
					player = new Player(room.names.get(actorNr), actorNr, false);
				}
				player.m_customProperties = new HashMap<Object, Object>(room.actorProperties.get(actorNr));
				players.put(actorNr, player);
			}
			view.update(players, new HashMap<Object, Object>(room.properties), room.maxPlayers, room.open, room.visible);
		}
	}
}

// Stand-in for Google Play games services' room status listener (not served by any reachable registry).
package com.google.android.gms.games.multiplayer.realtime;

import java.util.List;

public interface RoomStatusUpdateListener {
	void onConnectedToRoom(Room room);
	void onDisconnectedFromRoom(Room room);
	void onPeerDeclined(Room room, List<String> participantIds);
	void onPeerInvitedToRoom(Room room, List<String> participantIds);
	void onPeerJoined(Room room, List<String> participantIds);
	void onPeerLeft(Room room, List<String> participantIds);
	void onPeersConnected(Room room, List<String> participantIds);
	void onPeersDisconnected(Room room, List<String> participantIds);
	void onRoomAutoMatching(Room room);
	void onRoomConnecting(Room room);
	void onP2PConnected(String participantId);
	void onP2PDisconnected(String participantId);
}

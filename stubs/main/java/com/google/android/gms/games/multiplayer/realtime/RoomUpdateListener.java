// Stand-in for Google Play games services' room listener (not served by any reachable registry).
package com.google.android.gms.games.multiplayer.realtime;

public interface RoomUpdateListener {
	void onJoinedRoom(int statusCode, Room room);
	void onLeftRoom(int statusCode, String roomId);
	void onRoomConnected(int statusCode, Room room);
	void onRoomCreated(int statusCode, Room room);
}

// Stand-in for Google Play games services' client (not served by any reachable registry).
// It keeps what it was asked so that the service's side can read it back, and calls no room,
// message or invitation listener itself: those callbacks come later, from the service's side.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeReliableMessageSentListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class GamesClient extends GooglePlayServicesClient {
	public String currentPlayerId = "local_player";
	public final ArrayList<String> unlockedAchievements = new ArrayList<String>();
	public final HashMap<String, Long> scores = new HashMap<String, Long>();
	public final ArrayList<RoomConfig> createdRooms = new ArrayList<RoomConfig>();
	public final ArrayList<RoomConfig> joinedRooms = new ArrayList<RoomConfig>();
	public final ArrayList<String> leftRooms = new ArrayList<String>();
	public final ArrayList<String> dismissedInvitations = new ArrayList<String>();
	// "roomId participantId [bytes]", in the order sent
	public final ArrayList<String> sentMessages = new ArrayList<String>();
	public OnInvitationReceivedListener invitationListener = null;

	public String getCurrentPlayerId() {
		return isConnected() ? currentPlayerId : null;
	}

	public void unlockAchievement(String _id) {
		unlockedAchievements.add(_id);
	}

	public void submitScore(String _leaderboardId, long _score) {
		scores.put(_leaderboardId, _score);
	}

	public Intent getAchievementsIntent() {
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}

	public Intent getLeaderboardIntent(String _leaderboardId) {
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard", _leaderboardId);
	}

	public Intent getInvitationInboxIntent() {
		return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
	}

	public Intent getSelectPlayersIntent(int _minPlayers, int _maxPlayers) {
		return new Intent("com.google.android.gms.games.SELECT_PLAYERS")
				.putExtra("min_players", _minPlayers).putExtra("max_players", _maxPlayers);
	}

	public Intent getRealTimeWaitingRoomIntent(Room _room, int _minParticipantsToStart) {
		return new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM")
				.putExtra("room", _room.getRoomId()).putExtra("min_participants", _minParticipantsToStart);
	}

	public void createRoom(RoomConfig _config) {
		createdRooms.add(_config);
	}

	public void joinRoom(RoomConfig _config) {
		joinedRooms.add(_config);
	}

	public void leaveRoom(RoomUpdateListener _listener, String _roomId) {
		leftRooms.add(_roomId);
	}

	public void registerInvitationListener(OnInvitationReceivedListener _listener) {
		invitationListener = _listener;
	}

	public void dismissRoomInvitation(String _invitationId) {
		dismissedInvitations.add(_invitationId);
	}

	/** Returns the token id of the message. */
	public int sendReliableRealTimeMessage(RealTimeReliableMessageSentListener _listener, byte[] _messageData, String _roomId, String _recipientParticipantId) {
		// Records the send whatever the connection state, so here a send never fails; the real
		// client returns -1 when a message cannot be sent.
		sentMessages.add(_roomId + " " + _recipientParticipantId + " " + Arrays.toString(_messageData));
		return sentMessages.size();
	}
}

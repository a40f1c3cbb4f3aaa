// Stand-in for a Google Play games services real-time room (not served by any reachable registry).
// The service's side builds it and changes its participants' statuses (3 declined, 4 left).
package com.google.android.gms.games.multiplayer.realtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Room {
	public static final int PARTICIPANT_STATUS_JOINED = 2;

	public final HashMap<String, Integer> participantStatus = new HashMap<String, Integer>();
	private String m_roomId;
	private int m_variant;
	// participant id -> player id, in joining order
	private LinkedHashMap<String, String> m_players = new LinkedHashMap<String, String>();

	public Room(String _roomId, int _variant) {
		m_roomId = _roomId;
		m_variant = _variant;
	}

	public Room addParticipant(String _participantId, String _playerId) {
		m_players.put(_participantId, _playerId);
		participantStatus.put(_participantId, PARTICIPANT_STATUS_JOINED);
		return this;
	}

	public String getRoomId() {
		return m_roomId;
	}

	public int getVariant() {
		return m_variant;
	}

	public ArrayList<String> getParticipantIds() {
		return new ArrayList<String>(m_players.keySet());
	}

	public String getParticipantId(String _playerId) {
		for (Map.Entry<String, String> entry : m_players.entrySet()) {
			if (entry.getValue().equals(_playerId)) {
				return entry.getKey();
			}
		}
		return null;
	}

	public int getParticipantStatus(String _participantId) {
		return participantStatus.get(_participantId);
	}
}

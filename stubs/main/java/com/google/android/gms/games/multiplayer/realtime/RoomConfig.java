// Stand-in for Google Play games services' room configuration (not served by any reachable
// registry). It only carries what the builder was given, for the service's side to read.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public class RoomConfig {
	public RoomUpdateListener roomUpdateListener;
	public RealTimeMessageReceivedListener messageReceivedListener = null;
	public RoomStatusUpdateListener roomStatusUpdateListener = null;
	public ArrayList<String> invitedPlayerIds = new ArrayList<String>();
	public int variant = 0;
	public Bundle autoMatchCriteria = null;
	public String invitationId = null;

	public static Builder builder(RoomUpdateListener _listener) {
		return new Builder(_listener);
	}

	public static Bundle createAutoMatchCriteria(int _minAutoMatchPlayers, int _maxAutoMatchPlayers, long _exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt("min_automatch_players", _minAutoMatchPlayers);
		criteria.putInt("max_automatch_players", _maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", _exclusiveBitMask);
		return criteria;
	}

	public static class Builder {
		private RoomConfig m_config = new RoomConfig();

		Builder(RoomUpdateListener _listener) {
			m_config.roomUpdateListener = _listener;
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener _listener) {
			m_config.messageReceivedListener = _listener;
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener _listener) {
			m_config.roomStatusUpdateListener = _listener;
			return this;
		}

		public Builder addPlayersToInvite(ArrayList<String> _playerIds) {
			m_config.invitedPlayerIds.addAll(_playerIds);
			return this;
		}

		public Builder setVariant(int _variant) {
			m_config.variant = _variant;
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle _autoMatchCriteria) {
			m_config.autoMatchCriteria = _autoMatchCriteria;
			return this;
		}

		public Builder setInvitationIdToAccept(String _invitationId) {
			m_config.invitationId = _invitationId;
			return this;
		}

		public RoomConfig build() {
			// Returns the one config the builder holds, so setter calls made after build still
			// change a config already built; the real builder makes a new config on each build.
			return m_config;
		}
	}
}

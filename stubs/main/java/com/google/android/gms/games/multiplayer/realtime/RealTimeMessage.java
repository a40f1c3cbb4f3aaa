// Stand-in for a Google Play games services real-time message (not served by any reachable registry).
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage {
	private String m_senderParticipantId;
	private byte[] m_messageData;

	public RealTimeMessage(String _senderParticipantId, byte[] _messageData) {
		m_senderParticipantId = _senderParticipantId;
		m_messageData = _messageData;
	}

	public String getSenderParticipantId() {
		return m_senderParticipantId;
	}

	public byte[] getMessageData() {
		return m_messageData;
	}
}

// Stand-in for Google Play games services' sent-message listener (not served by any reachable registry).
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeReliableMessageSentListener {
	void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
}

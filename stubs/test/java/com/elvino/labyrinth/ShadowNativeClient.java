// Stand-in for the game's native client: a Robolectric shadow that answers SocialGamingInterface's
// native methods and keeps what each call delivered, with the client id it was called with.
package com.elvino.labyrinth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;

@Implements(SocialGamingInterface.class)
public class ShadowNativeClient {
	public final ArrayList<String> calls = new ArrayList<String>();
	// nativeReceiveMessage and nativeReceiveInvitation refuse while this is set
	public boolean refuse = false;

	@Implementation
	protected void nativeOnMatchStarted(int _client, String _localParticipantId, Object[] _remoteParticipantIds) {
		calls.add(_client + " started " + _localParticipantId + " " + Arrays.toString(_remoteParticipantIds));
	}

	@Implementation
	protected void nativeUpdateParticipantsStates(int _client, boolean _local, Object[] _participantIds, boolean[] _connectedList) {
		calls.add(_client + " states " + _local + " " + Arrays.toString(_participantIds) + " " + Arrays.toString(_connectedList));
	}

	@Implementation
	protected boolean nativeReceiveMessage(int _client, byte[] _data, String _senderId) {
		if (!refuse) {
			calls.add(_client + " message " + _senderId + " " + Arrays.toString(_data));
		}
		return !refuse;
	}

	@Implementation
	protected void nativeOnMatchQuitted(int _client) {
		calls.add(_client + " quit");
	}

	@Implementation
	protected boolean nativeReceiveInvitation(int _client, String _invitationId, String _inviterName, int _gameType, boolean _accepted) {
		if (!refuse) {
			calls.add(_client + " invitation " + _invitationId + " " + _inviterName + " " + _gameType + " " + _accepted);
		}
		return !refuse;
	}
}

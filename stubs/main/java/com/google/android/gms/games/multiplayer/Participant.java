// Stand-in for a Google Play games services participant (not served by any reachable registry).
package com.google.android.gms.games.multiplayer;

public class Participant {
	private String m_displayName;

	public Participant(String _displayName) {
		m_displayName = _displayName;
	}

	public String getDisplayName() {
		return m_displayName;
	}
}

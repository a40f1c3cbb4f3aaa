// Stand-in for a Google Play games services invitation (not served by any reachable registry).
// Parcelable, since it travels in Bundles under "invitation".
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

public class Invitation implements Parcelable {
	private String m_invitationId;
	private Participant m_inviter;
	private int m_variant;

	public Invitation(String _invitationId, Participant _inviter, int _variant) {
		m_invitationId = _invitationId;
		m_inviter = _inviter;
		m_variant = _variant;
	}

	public String getInvitationId() {
		return m_invitationId;
	}

	public Participant getInviter() {
		return m_inviter;
	}

	public int getVariant() {
		return m_variant;
	}

	/** A copy that stays usable after the callback that handed it in returns. */
	public Invitation freeze() {
		return new Invitation(m_invitationId, m_inviter, m_variant);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel _dest, int _flags) {
		_dest.writeString(m_invitationId);
		_dest.writeString(m_inviter.getDisplayName());
		_dest.writeInt(m_variant);
	}
}

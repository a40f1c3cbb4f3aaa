// Stand-in for Google Play services' client connection (not served by any reachable registry).
// Connecting marks the client connected and calls each registered callback's onConnected with
// the connection hint that the service side may have set.
package com.google.android.gms.common;

import android.os.Bundle;

import java.util.ArrayList;

public class GooglePlayServicesClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onDisconnected();
	}

	public Bundle connectionHint = null;
	private boolean m_connected = false;
	private ArrayList<ConnectionCallbacks> m_callbacks = new ArrayList<ConnectionCallbacks>();

	public void registerConnectionCallbacks(ConnectionCallbacks _callbacks) {
		m_callbacks.add(_callbacks);
	}

	public void connect() {
		m_connected = true;
		for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(m_callbacks)) {
			callbacks.onConnected(connectionHint);
		}
	}

	public void disconnect() {
		m_connected = false;
	}

	public boolean isConnected() {
		return m_connected;
	}
}

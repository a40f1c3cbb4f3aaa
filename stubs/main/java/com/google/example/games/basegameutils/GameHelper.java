// Stand-in for the GameHelper sign-in helper (never served by a registry). Sign-in is not
// rebuilt: signing in connects the clients asked for and always succeeds.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.GamesClient;
import com.google.android.gms.plus.PlusClient;

public class GameHelper {
	public static final int CLIENT_GAMES = 0x01;
	public static final int CLIENT_PLUS = 0x02;

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	public String signingInMessage = "";
	public String signingOutMessage = "";
	private GameHelperListener m_listener = null;
	private GamesClient m_gamesClient = null;
	private PlusClient m_plusClient = null;
	private boolean m_signedIn = false;
	private boolean m_debugLog = false;
	private String m_debugTag = "GameHelper";

	public GameHelper(Activity _activity) {
		// shows no screens of its own, so the Activity is not kept
	}

	public void setup(GameHelperListener _listener, int _clientsToUse) {
		m_listener = _listener;
		if ((_clientsToUse & CLIENT_GAMES) != 0) {
			m_gamesClient = new GamesClient();
		}
		if ((_clientsToUse & CLIENT_PLUS) != 0) {
			m_plusClient = new PlusClient();
		}
	}

	public void enableDebugLog(boolean _enabled, String _tag) {
		m_debugLog = _enabled;
		m_debugTag = _tag;
	}

	public void setSigningInMessage(String _message) {
		signingInMessage = _message;
	}

	public void setSigningOutMessage(String _message) {
		signingOutMessage = _message;
	}

	public GamesClient getGamesClient() {
		return m_gamesClient;
	}

	public PlusClient getPlusClient() {
		return m_plusClient;
	}

	public boolean isSignedIn() {
		return m_signedIn;
	}

	public void beginUserInitiatedSignIn() {
		debugLog(signingInMessage);
		m_signedIn = true;
		connect();
		m_listener.onSignInSucceeded();
	}

	public void signOut() {
		debugLog(signingOutMessage);
		m_signedIn = false;
		disconnect();
	}

	public void onStart(Activity _activity) {
		if (m_signedIn) {
			connect();
		}
	}

	public void onStop() {
		disconnect();
	}

	public void onActivityResult(int _requestCode, int _responseCode, Intent _intent) {
		// Only logs here. The real helper uses this callback to finish a sign-in that needed a
		// resolution screen.
		debugLog("onActivityResult " + _requestCode + " response " + _responseCode);
	}

	private void connect() {
		if (m_gamesClient != null) {
			m_gamesClient.connect();
		}
		if (m_plusClient != null) {
			m_plusClient.connect();
		}
	}

	private void disconnect() {
		if (m_gamesClient != null) {
			m_gamesClient.disconnect();
		}
		if (m_plusClient != null) {
			m_plusClient.disconnect();
		}
	}

	private void debugLog(String _message) {
		if (m_debugLog) {
			Log.d(m_debugTag, _message);
		}
	}
}

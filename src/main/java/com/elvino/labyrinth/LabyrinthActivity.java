package com.elvino.labyrinth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The start: creates the bridge to Google Play games services and hands it the Activity's
 * lifecycle. The native client reaches the bridge through m_socialGaming.
 */
public class LabyrinthActivity extends Activity {
	static SocialGamingInterface m_socialGaming = null;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		m_socialGaming = new SocialGamingInterface(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		m_socialGaming.onStart(this);
	}
	
	@Override
	protected void onStop() {
		m_socialGaming.onStop();
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int _request, int _response, Intent _data) {
		super.onActivityResult(_request, _response, _data);
		m_socialGaming.onActivityResult(_request, _response, _data);
	}
}

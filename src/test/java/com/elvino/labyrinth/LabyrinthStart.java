/*
 * Builds and starts LabyrinthActivity, takes the bridge it stored, registers native client 1 and
 * signs in. It then lets two seconds of main-looper time run posted work and flushes queued calls
 * to the native side. Finally it prints the sign-in state, the matchmaking result and the recorded
 * native calls, and tears the activity down.
 */
package com.elvino.labyrinth;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

/**
 * Starts the app under Robolectric, its host: `mvn test -Dtest=LabyrinthStart`. It plays the native
 * client's part once and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class LabyrinthStart {
	@Test
	public void run() {
		ActivityController<LabyrinthActivity> controller = Robolectric.buildActivity(LabyrinthActivity.class).setup();
		SocialGamingInterface bridge = LabyrinthActivity.m_socialGaming;
		
		bridge.initNativeClient(1);
		bridge.signIn();
		// Without this idle, work that the bridge posts on the main looper would not run before
		// the flush.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		bridge.flush();
		
		System.out.println("signed in: " + bridge.isSignedIn());
		System.out.println("matchmaking result: " + bridge.getMatchMakingResult());
		System.out.println("native client got: " + ((ShadowNativeClient) Shadow.extract(bridge)).calls);
		controller.pause().stop().destroy();
	}
}

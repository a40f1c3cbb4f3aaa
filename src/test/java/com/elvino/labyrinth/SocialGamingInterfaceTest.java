/*
 * Runs the bridge inside a LabyrinthActivity built by Robolectric and plays the games service's
 * part by hand. The tests sign in through the helper, call the bridge's room, peer, message and
 * invitation callbacks directly, and use answer to reply to the screens that the bridge starts for
 * a result. What reached the native side is read from the ShadowNativeClient's calls list after a
 * flush, and each entry starts with the id given to initNativeClient. What reached the service is
 * read from the GamesClient's record lists. Rooms must be built after signIn, because the local
 * participant's player id comes from the connected client.
 */
package com.elvino.labyrinth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.example.games.basegameutils.GameHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the bridge that LabyrinthActivity creates; the tests play the service's side
 * (screen results, room, peer, message and invitation callbacks) and read back the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialGamingInterfaceTest {
	/**
	 * Built and started (create, start and resume) afresh before every test, so each test begins
	 * with a resumed activity and the new bridge that onCreate made.
	 */
	private ActivityController<LabyrinthActivity> m_controller;
	private SocialGamingInterface m_bridge;
	private GameHelper m_helper;
	private GamesClient m_games;
	private ShadowNativeClient m_native;
	
	@Before
	public void setUp() {
		m_controller = Robolectric.buildActivity(LabyrinthActivity.class).setup();
		m_bridge = LabyrinthActivity.m_socialGaming;
		// The bridge's private helper, read by reflection; its games client is the one whose
		// record lists the assertions read.
		m_helper = ReflectionHelpers.getField(m_bridge, "m_gameHelper");
		m_games = m_helper.getGamesClient();
		// The shadow attached to the bridge. Its calls list gathers what the bridge hands the
		// native side, and its refuse flag makes it turn deliveries down.
		m_native = Shadow.extract(m_bridge);
		// Client id 7 starts every expected native call below, as in "7 started p1 [p2]".
		m_bridge.initNativeClient(7);
	}
	
	/**
	 * Pops the next screen the activity started for a result, checks its request code and feeds
	 * the result back through the activity, which hands it to the bridge. It returns the started
	 * intent so callers can check its extras, and it fails with a NullPointerException when
	 * nothing was started.
	 */
	private Intent answer(int _requestCode, int _response, Intent _data) {
		ShadowActivity.IntentForResult started = shadowOf(m_controller.get()).getNextStartedActivityForResult();
		assertEquals(_requestCode, started.requestCode);
		shadowOf(m_controller.get()).receiveResult(started.intent, _response, _data);
		return started.intent;
	}
	
	/**
	 * Two joined participants. p1 carries the local player id, which the games client gives only
	 * while connected, so call this after signIn; p2 is the remote peer named in every expected
	 * send and states call.
	 */
	private Room room(String _roomId, int _variant) {
		return new Room(_roomId, _variant).addParticipant("p1", m_games.getCurrentPlayerId()).addParticipant("p2", "ben");
	}
	
	/**
	 * Drives the auto-match path to a running match. The bridge's argument is one below the room
	 * variant (startAutoMatch(1) asks for variant 2), and the match runs only once the waiting
	 * room answers RESULT_OK.
	 */
	private Room runningMatch(Room _room) {
		m_bridge.startAutoMatch(_room.getVariant() - 1);
		m_bridge.onRoomCreated(0, _room);
		m_bridge.onRoomConnected(0, _room);
		answer(SocialGamingInterface.RC_WAITING_ROOM, Activity.RESULT_OK, null);
		return _room;
	}
	
	/**
	 * The inviter's display name, Ann, appears in every expected invitation call.
	 */
	private Invitation invitation(String _id, int _variant) {
		return new Invitation(_id, new Participant("Ann"), _variant);
	}
	
	/**
	 * Advances the main looper's clock so that timed work posted by the bridge runs, such as the
	 * once-a-second message send.
	 */
	private void idleSeconds(int _seconds) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(_seconds));
	}
	
	/**
	 * Stopping the activity disconnects the clients while the helper's own signed-in flag stays
	 * set, so the bridge's false answer cannot come from that flag alone. The restart goes through
	 * onStart, which reconnects because the flag is still set.
	 */
	@Test
	public void startSetsUpGameHelperAndHandsOnTheLifecycle() {
		assertEquals(m_controller.get().getString(R.string.txt_gpgs_signin), m_helper.signingInMessage);
		assertEquals(m_controller.get().getString(R.string.txt_gpgs_signout), m_helper.signingOutMessage);
		m_bridge.signIn();
		assertTrue(m_helper.getPlusClient().isConnected());
		m_controller.pause().stop();
		assertFalse(m_bridge.isSignedIn());
		m_controller.restart();
		assertTrue(m_bridge.isSignedIn());
	}
	
	@Test
	public void signInRegistersTheInvitationListenerAndQueuesTheHintInvitation() {
		Bundle hint = new Bundle();
		hint.putParcelable("invitation", invitation("inv1", 2));
		m_games.connectionHint = hint;
		m_bridge.signIn();
		assertTrue(m_bridge.isSignedIn());
		assertSame(m_bridge, m_games.invitationListener);
		m_bridge.flush();
		assertEquals(List.of("7 invitation inv1 Ann 1 true"), m_native.calls);
	}
	
	@Test
	public void signOutTurnsTheGuardedCallsOff() {
		m_bridge.signIn();
		m_bridge.signOut();
		assertFalse(m_bridge.isSignedIn());
		m_bridge.unlockAchievement("a1");
		m_bridge.showAchievements();
		m_bridge.startAutoMatch(0);
		assertTrue(m_games.unlockedAchievements.isEmpty());
		assertNull(shadowOf(m_controller.get()).getNextStartedActivityForResult());
		assertEquals(0, m_bridge.getMatchMakingResult());
	}
	
	@Test
	public void achievementsAreUnlockedAndShown() {
		m_bridge.signIn();
		m_bridge.unlockAchievement("a1");
		assertEquals(List.of("a1"), m_games.unlockedAchievements);
		m_bridge.showAchievements();
		answer(SocialGamingInterface.RC_ACHIEVEMENTS, Activity.RESULT_OK, null);
	}
	
	@Test
	public void scoresAreSubmittedAndLeaderboardsShown() {
		m_bridge.signIn();
		m_bridge.submitScore("lb1", 420);
		assertEquals(Long.valueOf(420), m_games.scores.get("lb1"));
		m_bridge.showLeaderboard("lb1");
		assertEquals("lb1", answer(SocialGamingInterface.RC_LEADERBOARD, Activity.RESULT_OK, null).getStringExtra("leaderboard"));
	}
	
	@Test
	public void autoMatchRunsThroughToTheNativeMatchStart() {
		m_bridge.signIn();
		assertEquals(0, m_bridge.getMatchMakingResult());
		m_bridge.startAutoMatch(1);
		// startAutoMatch(1) asks for variant 2 with exactly one auto-matched opponent (min and max
		// both 1) and exclusive mask 0, and it names the bridge as the room listener.
		RoomConfig config = m_games.createdRooms.get(0);
		assertEquals(2, config.variant);
		assertEquals(1, config.autoMatchCriteria.getInt("min_automatch_players"));
		assertEquals(1, config.autoMatchCriteria.getInt("max_automatch_players"));
		assertEquals(0, config.autoMatchCriteria.getLong("exclusive_bit_mask"));
		assertSame(m_bridge, config.roomUpdateListener);
		assertEquals(1, m_bridge.getMatchMakingResult());
		Room room = room("r1", 2);
		m_bridge.onRoomCreated(0, room);
		m_bridge.onRoomConnected(0, room);
		assertEquals(2, m_bridge.getMatchMakingResult());
		assertFalse(m_bridge.isMatchRunning());
		answer(SocialGamingInterface.RC_WAITING_ROOM, Activity.RESULT_OK, null);
		assertTrue(m_bridge.isMatchRunning());
		m_bridge.flush();
		// A second flush with nothing new still yields a states call, so a states call goes out on
		// each flush while the match runs.
		m_bridge.flush();
		assertEquals(List.of("7 started p1 [p2]", "7 states true [p2] [false]", "7 states true [p2] [false]"), m_native.calls);
	}
	
	@Test
	public void invitedPlayersGetARoom() {
		m_bridge.signIn();
		m_bridge.invitePlayers(2);
		Intent picked = new Intent().putStringArrayListExtra("players", new ArrayList<String>(List.of("friend")))
				.putExtra("min_automatch_players", 1).putExtra("max_automatch_players", 1);
		Intent screen = answer(SocialGamingInterface.RC_SELECT_PLAYERS, Activity.RESULT_OK, picked);
		assertEquals(1, screen.getIntExtra("min_players", 0));
		assertEquals(1, screen.getIntExtra("max_players", 0));
		RoomConfig config = m_games.createdRooms.get(0);
		assertEquals(List.of("friend"), config.invitedPlayerIds);
		assertEquals(3, config.variant);
		assertEquals(1, config.autoMatchCriteria.getInt("max_automatch_players"));
		assertEquals(1, m_bridge.getMatchMakingResult());
	}
	
	@Test
	public void selectPlayersResultRules() {
		m_bridge.signIn();
		m_bridge.invitePlayers(2);
		answer(SocialGamingInterface.RC_SELECT_PLAYERS, Activity.RESULT_CANCELED, null);
		m_bridge.invitePlayers(2);
		answer(SocialGamingInterface.RC_SELECT_PLAYERS, Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", new ArrayList<String>(List.of("friend"))));
		assertNull(m_games.createdRooms.get(0).autoMatchCriteria);
	}
	
	@Test
	public void inboxInvitationIsJoinedAndShowsTheWaitingRoom() {
		m_bridge.signIn();
		m_bridge.showInvitations();
		answer(SocialGamingInterface.RC_INVITATION_INBOX, Activity.RESULT_OK, new Intent().putExtra("invitation", invitation("inv1", 3)));
		assertEquals("inv1", m_games.joinedRooms.get(0).invitationId);
		m_bridge.onJoinedRoom(0, room("r1", 3));
		assertEquals("r1", answer(SocialGamingInterface.RC_WAITING_ROOM, Activity.RESULT_OK, null).getStringExtra("room"));
		assertTrue(m_bridge.isMatchRunning());
	}
	
	@Test
	public void cancelledInboxResetsTheMatch() {
		m_bridge.signIn();
		m_bridge.invitePlayers(0);
		answer(SocialGamingInterface.RC_SELECT_PLAYERS, Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", new ArrayList<String>()));
		m_bridge.showInvitations();
		answer(SocialGamingInterface.RC_INVITATION_INBOX, Activity.RESULT_CANCELED, null);
		assertEquals(0, m_bridge.getMatchMakingResult());
	}
	
	@Test
	public void incomingInvitationsReachTheNativeClientInOrder() {
		m_bridge.signIn();
		m_games.invitationListener.onInvitationReceived(invitation("a", 1));
		m_games.invitationListener.onInvitationReceived(invitation("b", 2));
		m_games.invitationListener.onInvitationReceived(invitation("c", 3));
		m_games.invitationListener.onInvitationRemoved("b");
		m_bridge.flush();
		assertEquals(List.of("7 invitation a Ann 0 false", "7 invitation c Ann 2 false"), m_native.calls);
	}
	
	@Test
	public void invitationRules() {
		m_bridge.signIn();
		// While refuse is set, no invitation call shows in the expected list; a and b both arrive,
		// in order, on the next flush.
		m_native.refuse = true;
		m_bridge.onInvitationReceived(invitation("a", 1));
		m_bridge.onInvitationReceived(invitation("b", 1));
		m_bridge.flush();
		m_native.refuse = false;
		m_bridge.flush();
		assertEquals(List.of("7 invitation a Ann 0 false", "7 invitation b Ann 0 false"), m_native.calls);
		// an accepted invitation goes first and drops the pending ones
		m_bridge.onInvitationReceived(invitation("c", 1));
		Bundle hint = new Bundle();
		hint.putParcelable("invitation", invitation("d", 1));
		m_bridge.onConnected(hint);
		m_bridge.flush();
		assertEquals("7 invitation d Ann 0 true", m_native.calls.get(2));
		assertEquals(3, m_native.calls.size());
	}
	
	@Test
	public void invitationsAreAcceptedForAnyVariantOrDeclined() {
		m_bridge.signIn();
		m_bridge.acceptInvitation("inv1");
		assertEquals("inv1", m_games.joinedRooms.get(0).invitationId);
		m_bridge.onJoinedRoom(0, room("r1", 5));
		answer(SocialGamingInterface.RC_WAITING_ROOM, Activity.RESULT_OK, null);
		m_bridge.declineInvitation("inv2");
		assertEquals(List.of("inv2"), m_games.dismissedInvitations);
	}
	
	@Test
	public void failedRoomCallbacksAndDisconnectsGiveResultThree() {
		m_bridge.signIn();
		m_bridge.startAutoMatch(1);
		m_bridge.onRoomCreated(6000, null);
		assertEquals(3, m_bridge.getMatchMakingResult());
		assertEquals(0, m_controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		m_bridge.acceptInvitation("inv1");
		m_bridge.onJoinedRoom(6001, null);
		assertEquals(3, m_bridge.getMatchMakingResult());
		m_bridge.startAutoMatch(1);
		m_bridge.onRoomCreated(0, room("r1", 2));
		m_bridge.onRoomConnected(6002, room("r1", 2));
		assertEquals(3, m_bridge.getMatchMakingResult());
		runningMatch(room("r2", 2));
		m_games.disconnect();
		m_bridge.onDisconnected();
		assertEquals(3, m_bridge.getMatchMakingResult());
		assertFalse(m_bridge.isMatchRunning());
	}
	
	@Test
	public void wrongVariantsAndLateRoomsAreLeft() {
		m_bridge.signIn();
		m_bridge.startAutoMatch(1);
		m_bridge.onRoomCreated(0, room("r1", 5));
		m_bridge.showInvitations();
		answer(SocialGamingInterface.RC_INVITATION_INBOX, Activity.RESULT_OK, new Intent().putExtra("invitation", invitation("inv1", 3)));
		m_bridge.onJoinedRoom(0, room("r2", 4));
		m_bridge.startAutoMatch(1);
		m_bridge.quitMatch();
		m_bridge.onRoomCreated(0, room("r3", 2));
		assertEquals(List.of("r1", "r2", "r3"), m_games.leftRooms);
		assertEquals(0, m_bridge.getMatchMakingResult());
		assertNull(shadowOf(m_controller.get()).getNextStartedActivityForResult());
	}
	
	@Test
	public void messagesAreFramedBatchedAndSentOnceASecond() {
		m_bridge.signIn();
		// Sent before any match: nothing goes out after a second, yet this frame leads the first
		// packet once the match runs.
		m_bridge.sendMessageToAllParticipants(new byte[] { 1, 2, 3 });
		idleSeconds(1);
		assertTrue(m_games.sentMessages.isEmpty());
		runningMatch(room("r1", 2).addParticipant("p3", "cy"));
		m_bridge.sendMessageToAllParticipants(new byte[] { 4, 5 });
		assertTrue(m_games.sentMessages.isEmpty());
		idleSeconds(1);
		// Each payload is framed by a four-byte big-endian length, so [1, 2, 3] becomes 0, 0, 0,
		// 3, 1, 2, 3. Frames queued within the second go out as one packet to each participant
		// other than the local one, here p2 and p3.
		assertEquals(List.of("r1 p2 [0, 0, 0, 3, 1, 2, 3, 0, 0, 0, 2, 4, 5]", "r1 p3 [0, 0, 0, 3, 1, 2, 3, 0, 0, 0, 2, 4, 5]"), m_games.sentMessages);
		m_games.disconnect();
		m_bridge.sendMessageToAllParticipants(new byte[] { 6 });
		// Once the games client is disconnected, [6] is not sent even after two seconds.
		idleSeconds(2);
		assertEquals(2, m_games.sentMessages.size());
	}
	
	@Test
	public void receivedFramesReachTheNativeClientAfterTheMatchStart() {
		m_bridge.signIn();
		m_bridge.startAutoMatch(1);
		Room room = room("r1", 2);
		m_bridge.onRoomCreated(0, room);
		m_bridge.onRoomConnected(0, room);
		// Two frames in one packet, with lengths 2 and 1. They are held until the match starts:
		// the flush before the waiting room answer delivers nothing, and the one after delivers
		// the start, then [9, 8] and [7].
		m_bridge.onRealTimeMessageReceived(new RealTimeMessage("p2", new byte[] { 0, 0, 0, 2, 9, 8, 0, 0, 0, 1, 7 }));
		m_bridge.flush();
		assertTrue(m_native.calls.isEmpty());
		answer(SocialGamingInterface.RC_WAITING_ROOM, Activity.RESULT_OK, null);
		m_bridge.flush();
		assertEquals(List.of("7 started p1 [p2]", "7 message p2 [9, 8]", "7 message p2 [7]"), m_native.calls.subList(0, 3));
	}
	
	@Test
	public void receiveRules() {
		m_bridge.signIn();
		runningMatch(room("r1", 2));
		m_bridge.flush();
		m_native.calls.clear();
		// a bad length drops the rest of the packet
		m_bridge.onRealTimeMessageReceived(new RealTimeMessage("p2", new byte[] { 0, 0, 0, 1, 5, 0, 0, 0, 9, 1, 0, 0, 0, 1, 6 }));
		// The expected list shows that the refused flush recorded only its states call. [5]
		// arrives on the next flush, ahead of [4], and [6] never arrives because it follows the
		// length nine with only six bytes left.
		m_native.refuse = true;
		m_bridge.flush();
		m_native.refuse = false;
		m_bridge.onRealTimeMessageReceived(new RealTimeMessage("p2", new byte[] { 0, 0, 0, 1, 4 }));
		m_bridge.flush();
		assertEquals(List.of("7 states true [p2] [false]", "7 message p2 [5]", "7 message p2 [4]", "7 states true [p2] [false]"), m_native.calls);
	}
	
	@Test
	public void participantStatesReachTheNativeClient() {
		m_bridge.signIn();
		Room room = runningMatch(room("r1", 2));
		m_bridge.onPeersConnected(room, List.of("p2"));
		m_bridge.flush();
		m_bridge.onP2PDisconnected("p2");
		m_bridge.flush();
		m_bridge.onPeersConnected(room, List.of("p2"));
		room.participantStatus.put("p2", 4);
		m_bridge.onPeerLeft(room, List.of("p2"));
		m_bridge.flush();
		assertEquals(List.of("7 started p1 [p2]", "7 states true [p2] [true]", "7 states true [p2] [false]", "7 states true [p2] [false]"), m_native.calls);
	}
	
	@Test
	public void quitSendsLeavesAndTellsTheNativeClientOnce() {
		m_bridge.signIn();
		runningMatch(room("r1", 2));
		m_bridge.flush();
		m_bridge.sendMessageToAllParticipants(new byte[] { 1 });
		m_bridge.onRealTimeMessageReceived(new RealTimeMessage("p2", new byte[] { 0, 0, 0, 1, 2 }));
		m_bridge.quitMatch();
		assertEquals(List.of("r1 p2 [0, 0, 0, 1, 1]"), m_games.sentMessages);
		assertEquals(List.of("r1"), m_games.leftRooms);
		m_bridge.flush();
		m_bridge.flush();
		assertEquals(List.of("7 started p1 [p2]", "7 states true [p2] [false]", "7 quit"), m_native.calls);
		assertEquals(0, m_bridge.getMatchMakingResult());
		m_bridge.startAutoMatch(1);
		assertEquals(2, m_games.createdRooms.size());
	}
	
	@Test
	public void waitingRoomLeftRoomAndStopQuit() {
		m_bridge.signIn();
		m_bridge.startAutoMatch(1);
		m_bridge.onRoomCreated(0, room("r1", 2));
		answer(SocialGamingInterface.RC_WAITING_ROOM, 10005, null);
		runningMatch(room("r2", 2));
		m_bridge.onLeftRoom(0, "r2");
		runningMatch(room("r3", 2));
		m_controller.pause().stop();
		assertEquals(List.of("r1", "r2", "r3"), m_games.leftRooms);
		assertFalse(m_bridge.isMatchRunning());
	}
	
	@Test
	public void flushWaitsForANativeClient() {
		m_bridge.signIn();
		m_bridge.quitNativeClient();
		m_bridge.onInvitationReceived(invitation("a", 1));
		m_bridge.flush();
		assertTrue(m_native.calls.isEmpty());
		m_bridge.initNativeClient(9);
		m_bridge.flush();
		assertEquals(List.of("9 invitation a Ann 0 false"), m_native.calls);
	}
}

/*
 * Connects a native game client to real-time multiplayer, achievements, leaderboards and
 * invitations, all reached through GameHelper. Calls such as invitePlayers, startAutoMatch and
 * acceptInvitation set the shared Match state and post room creation or joining to the UI thread.
 * The room callbacks then move that state through ROOMCREATING, MATCHMAKING and READY, and leave
 * the room when the state no longer fits. Outgoing payloads are added with a length prefix to one
 * buffer, which a Handler sends to every remote participant once per second; incoming packets are
 * split back into messages and queued. The native side must call flush regularly, after
 * initNativeClient, so that invitations, start and quit events, messages and participant states
 * are handed over through the native methods.
 */
package com.elvino.labyrinth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeReliableMessageSentListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.example.games.basegameutils.GameHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements every listener itself, so one object receives connection, room, message,
 * send-confirmation and invitation callbacks; makeRoomConfigBuilder registers it with each room.
 */
class SocialGamingInterface 
		implements GooglePlayServicesClient.ConnectionCallbacks,
			GameHelper.GameHelperListener,
			RoomUpdateListener,
			RoomStatusUpdateListener,
			RealTimeMessageReceivedListener,
			RealTimeReliableMessageSentListener,
			OnInvitationReceivedListener
{
	/**
	 * Request codes for startActivityForResult; onActivityResult handles the waiting room, player
	 * picker and invitation inbox itself and passes any other code, including achievements and
	 * leaderboard, to GameHelper.
	 */
	static final int RC_ACHIEVEMENTS = 5001;
	static final int RC_LEADERBOARD = 5002;
	static final int RC_WAITING_ROOM = 5003;
	static final int RC_INVITATION_INBOX = 5004;
	static final int RC_SELECT_PLAYERS = 5005;
	
	
	/**
	 * Match lifecycle: NONE is idle and the only state from which invitePlayers or startAutoMatch
	 * may begin; INVITING lasts while the player picker is open; ROOMCREATING lasts until
	 * onRoomCreated or onJoinedRoom; MATCHMAKING lasts while the waiting room shows; READY follows
	 * onRoomConnected; ROOMDESTROYING marks a room that arrived for a match no longer wanted, just
	 * before quitMatch.
	 */
	static final int MATCHSTATE_NONE = 0;
	static final int MATCHSTATE_ROOMCREATING = 1;
	static final int MATCHSTATE_INVITING = 2;
	static final int MATCHSTATE_MATCHMAKING = 3;
	static final int MATCHSTATE_ROOMDESTROYING = 4;
	static final int MATCHSTATE_READY = 5;
	
	
	//*********************************************************
   //
   // fields
   //
   //*********************************************************   
	
	private Activity m_context = null;
	private GameHelper m_gameHelper = null;
	/**
	 * Handle passed back to every native call; zero means no native client, so flush does nothing
	 * until initNativeClient sets it and after quitNativeClient clears it.
	 */
	private int m_nativeClient; 
	
	/**
	 * The constructor serialises KEEPALIVE_TOKEN into m_keepAliveTokenBuffer as the four
	 * big-endian bytes that DataOutputStream.writeInt produces, which matches
	 * KEEPALIVE_TOKEN_SIZE.
	 */
	static final boolean ENABLE_KEEPALIVE = false;
	static final int KEEPALIVE_TOKEN_SIZE = 4;
	static final int KEEPALIVE_TOKEN = 0x1337C0DE;
	private byte[] m_keepAliveTokenBuffer;
	
	
	/**
	 * State of the single current match, shared by UI-thread code, room callbacks and the native
	 * flush; flush, quitMatch, updateMatch and reset synchronize on this instance.
	 */
	class Match {
		public int state;
		/**
		 * Callers store a non-zero code after quitMatch returns, because the synchronous reset
		 * inside quitMatch would clear it; getMatchMakingResult reports it as 3 while the state is
		 * NONE.
		 */
		public int statusCode;
		/**
		 * Holds the native game type plus one, and flushInvitations subtracts one again. Zero, as
		 * set by acceptInvitation, lets onJoinedRoom accept a room of any variant.
		 */
		public int variant;
		public Room room;
		public String localParticipantId;
		public ArrayList<String> remoteParticipantIds = new ArrayList<String>();
		/**
		 * Filled by onPeersConnected and pruned by onPeersDisconnected and onP2PDisconnected;
		 * isConnected requires a remote peer to be in it. reset clears this list but not
		 * remoteParticipantIds, which updateMatch rebuilds from each new Room.
		 */
		public ArrayList<String> connectedParticipantIds = new ArrayList<String>();
		/**
		 * Set when the waiting room returns RESULT_OK and cleared by quitMatch; flush compares it
		 * with nativeStarted to decide whether to send the start or the quit event.
		 */
		public boolean isRunning;
		/**
		 * Records whether nativeOnMatchStarted has been sent, so flush sends start and quit once
		 * per transition; while it is true, quitMatch leaves the reset to flush.
		 */
		public boolean nativeStarted;
		
		public int refcount;
		
		public Match() {
			reset();
		}
		
		/**
		 * Synchronized on the Match, the same monitor flush and quitMatch hold, so a reset cannot
		 * interleave with a flush pass.
		 */
		synchronized void reset() {
			state = MATCHSTATE_NONE;
			statusCode = 0;
			variant = 0;
			room = null;
			localParticipantId = null;
			isRunning = false;
			nativeStarted = false;
			refcount = 0;
			connectedParticipantIds.clear();
		}
	};
	
	private Match m_match = new Match();
		
	/**
	 * Outgoing batch: each message is a four-byte big-endian length followed by its bytes.
	 * m_sendBuffer is also the lock that orders appends against the copy-and-reset in
	 * flushOutgoingMessages.
	 */
	private ByteArrayOutputStream m_sendBuffer = new ByteArrayOutputStream();
	private DataOutputStream m_sendDataBuffer = new DataOutputStream(m_sendBuffer);
		
	class Message {
		byte[] data;
		String senderParticipantId;
		
		Message(byte[] _data, String _senderParticipantId) {
				data = _data;
				senderParticipantId = _senderParticipantId;
		}
	};
	
	/**
	 * Written on the callback thread by onRealTimeMessageReceived and drained by
	 * flushIncomingMessages on the native caller's thread, hence a concurrent queue; quitMatch
	 * empties it.
	 */
	private ConcurrentLinkedQueue<Message> m_incomingMessages = new ConcurrentLinkedQueue<SocialGamingInterface.Message>();
	/**
	 * Invitations from the listener waiting for native code; flushInvitations and the listener
	 * methods lock this list.
	 */
	private LinkedList<Invitation> m_incomingInvitations = new LinkedList<Invitation>();
	/**
	 * Invitations already accepted, which onConnected takes from the connection hint;
	 * flushInvitations delivers these before any pending ones.
	 */
	private LinkedList<Invitation> m_acceptedInvitations = new LinkedList<Invitation>();
	
	//*********************************************************
   //
   // methods
   //
   //*********************************************************   
	
	public SocialGamingInterface(Activity _activity) {
		m_context = _activity;
		
		// GameHelper is set up with both the games and plus clients, and this object is registered
		// with both for connection callbacks, so onConnected may run once per client.
		m_gameHelper = new GameHelper(_activity);
		m_gameHelper.setup(this, GameHelper.CLIENT_GAMES|GameHelper.CLIENT_PLUS);
		
		m_gameHelper.enableDebugLog(true, "sg");
		m_gameHelper.setSigningInMessage(_activity.getResources().getString(R.string.txt_gpgs_signin));
		m_gameHelper.setSigningOutMessage(_activity.getResources().getString(R.string.txt_gpgs_signout));
		m_gameHelper.getGamesClient().registerConnectionCallbacks(this);
		m_gameHelper.getPlusClient().registerConnectionCallbacks(this);
		m_nativeClient = 0;
				
		ByteArrayOutputStream keepAliveTokenBuffer = new ByteArrayOutputStream(KEEPALIVE_TOKEN_SIZE);
		DataOutputStream stream = new DataOutputStream(keepAliveTokenBuffer );
		try {
			// writeInt emits exactly four bytes, so the resulting array is the serialised token
			// and nothing else.
			stream.writeInt(KEEPALIVE_TOKEN);
		} catch (IOException e) {
			e.printStackTrace();
		}
		m_keepAliveTokenBuffer = keepAliveTokenBuffer.toByteArray();		
		
		// send buffered outgoing messages once per second
		final Handler h = new Handler();
		// The Handler binds to the looper of the constructing thread, so every send runs on that
		// thread; the runnable schedules itself again after each pass.
		h.post(new Runnable() { 
		      public void run() { 
		    	  flushOutgoingMessages();
		    	  h.postDelayed(this, 1000);
		      } 
		   });
		}
	//_________________________________________________________________________________________________________
	public void onStart( Activity act ) {
		m_gameHelper.onStart(act);
	}

	//_________________________________________________________________________________________________________
	public void onStop() {
		// The match is left before GameHelper.onStop so that quitMatch can still find the games
		// client when it sends pending data and leaves the room.
		quitMatch();
		m_gameHelper.onStop();
	}

	
	//_________________________________________________________________________________________________________
	public void onActivityResult(int request, int response, Intent data) {
		Log.d("log", "SocialGamingInterface::onActivityResult handling request " + request + " response= " + response);
		
		// RESULT_OK from the waiting room means the match can begin; the next flush sees isRunning
		// and starts the native match.
		if (request == RC_WAITING_ROOM) {
			if (response == Activity.RESULT_OK) {
				m_match.isRunning = true;
			} else if (response == Activity.RESULT_CANCELED || response == 10005 /* left room */ ) {
				quitMatch();
			}
		} else if (request == RC_SELECT_PLAYERS ) {
			// Closing the picker without a choice drops the INVITING state, so a new match can be
			// started.
			if (response != Activity.RESULT_OK) {
				m_match.reset();
			} else {
				// get the invitee list
				ArrayList<String> invitees = data.getStringArrayListExtra("players");

				// get auto-match criteria
				int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
				int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);
				Bundle autoMatchCriteria;
				// Auto-match criteria are added only when the picker asked for automatic
				// opponents; with a minimum of zero the room holds just the invitees.
				if (minAutoMatchPlayers > 0) {
					autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
							minAutoMatchPlayers,
							maxAutoMatchPlayers,
							0);
				} else {
					autoMatchCriteria = null;
				}
				
				
				// ROOMCREATING is set before createRoom so onRoomCreated accepts the room; the
				// variant was stored earlier by invitePlayers.
				m_match.state = MATCHSTATE_ROOMCREATING;

				// build the room config:
				RoomConfig.Builder roomConfigBuilder = makeRoomConfigBuilder();
				roomConfigBuilder.addPlayersToInvite(invitees);
				roomConfigBuilder.setVariant(m_match.variant);
				if (autoMatchCriteria != null) {
					roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
				}
				RoomConfig roomConfig = roomConfigBuilder.build();

				// create room:
				m_gameHelper.getGamesClient().createRoom(roomConfig);

				// prevent screen from sleeping during handshake
				m_context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			}
		} else if (request == RC_INVITATION_INBOX ) {
			if (response != Activity.RESULT_OK) {
				m_match.reset();
			} else {
				Bundle extras = data.getExtras();
	           Invitation invitation = extras.getParcelable("invitation");
	           
	           
	           m_match.state = MATCHSTATE_ROOMCREATING;
				// The variant comes from the invitation itself, so onJoinedRoom's variant check
				// passes for this room.
				m_match.variant = invitation.getVariant();
				m_match.refcount = 1;
				
				// build the room config:
				RoomConfig.Builder roomConfigBuilder = makeRoomConfigBuilder();
				roomConfigBuilder.setInvitationIdToAccept(invitation.getInvitationId());
				m_gameHelper.getGamesClient().joinRoom(roomConfigBuilder.build());
				
				// prevent screen from sleeping during handshake
				m_context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} else {
			Log.d("log", "SocialGamingInterface::onActivityResult unknown request " + request + ", delegating to GameHelper");
			// Achievements, leaderboard and sign-in resolution results all end up here.
			m_gameHelper.onActivityResult(request, response, data);
		}
	}

	//_________________________________________________________________________________________________________
	public void signIn() {
		//when called form native, we need to run inside the UI-thread
		m_context.runOnUiThread(new Runnable() {
		     public void run() {
		       m_gameHelper.beginUserInitiatedSignIn();
		     }
		});	
	}
	
	//_________________________________________________________________________________________________________
	public void signOut() {
		m_context.runOnUiThread(new Runnable() {
		     public void run() {
		       m_gameHelper.signOut();
		     }
		});		
	}	
	
	//_________________________________________________________________________________________________________
	public void unlockAchievement(String _id) {
		// When not signed in, the request is dropped without notice; the check runs on the
		// caller's thread and the API call on the UI thread.
		if (isSignedIn()) {
			m_context.runOnUiThread(new Runnable() { 
	   		public void run() {
	   			Log.d("lab", "SocialGamingInterface: Unlocking achievement " + _id);
	   			m_gameHelper.getGamesClient().unlockAchievement(_id);
	   		}
	   	});
		}
	}
	
	//_________________________________________________________________________________________________________
	public void submitScore(String _id, int _score) {
		if (isSignedIn()) {
			m_context.runOnUiThread(new Runnable() { 
	   		public void run() {
	   			Log.d("lab", "SocialGamingInterface: Submitting score " + _score + " for leaderboard " + _id);
	   			m_gameHelper.getGamesClient().submitScore(_id, _score);
	   		}
	   	});
		}
	}	
	
	//_________________________________________________________________________________________________________
	public void showAchievements() {
		if (isSignedIn()) {
			m_context.runOnUiThread(new Runnable() { 
	   		public void run() {		
	   			// The result returns with RC_ACHIEVEMENTS, which onActivityResult passes on to
	   			// GameHelper.
	   			m_context.startActivityForResult(m_gameHelper.getGamesClient().getAchievementsIntent(),
	         		RC_ACHIEVEMENTS);
	   		}
	   	});
		}
	}

	//_________________________________________________________________________________________________________
	public void showLeaderboard(String _id) {
		if (isSignedIn()) {
			m_context.runOnUiThread(new Runnable() { 
	   		public void run() {		
	   			m_context.startActivityForResult( m_gameHelper.getGamesClient().getLeaderboardIntent(_id),
	   				RC_LEADERBOARD);
	   		}
	   	});
		}
	}	
	
	//_________________________________________________________________________________________________________		
	public void showInvitations() {
		if (isSignedIn()) {
			m_context.runOnUiThread(new Runnable() { 
	   		public void run() {		
	   			// The chosen invitation comes back through onActivityResult with
	   			// RC_INVITATION_INBOX and is joined there.
	   			m_context.startActivityForResult( m_gameHelper.getGamesClient().getInvitationInboxIntent(),
	   				RC_INVITATION_INBOX);
	   		}
	   	});
		}		
	}
	
	/**
	 * Starts only from NONE. State and variant are set on the calling thread before the picker
	 * opens, so a second call is rejected at once. Example: game type 0 gives variant 1.
	 */
	public void invitePlayers(int _gameType) {
		if (isSignedIn()) {
			if (m_match.state != MATCHSTATE_NONE) {
				Log.d("lab", "SocialGamingInterface: Can not invite players. match already running.");
				return;
			}
			
			m_match.state = MATCHSTATE_INVITING;
			m_match.variant = _gameType + 1;
			m_match.refcount = 1;
			
			m_context.runOnUiThread(new Runnable() { 
	   		public void run() {		
	   			// getSelectPlayersIntent(1, 1) lets the player choose exactly one opponent.
	   			m_context.startActivityForResult( m_gameHelper.getGamesClient().getSelectPlayersIntent(1, 1),
	   				RC_SELECT_PLAYERS);
	   		}
	   	});
		}
	}
	
	//_________________________________________________________________________________________________________	
	public boolean isSignedIn() {
		// Both checks are needed: GameHelper may report sign-in while the games client itself is
		// not yet connected.
		return m_gameHelper.isSignedIn() && m_gameHelper.getGamesClient().isConnected();
	}
	
	public boolean isMatchRunning() {
		return  m_match != null && m_match.isRunning ;
	}
	
	public void initNativeClient(int _client) {
		m_nativeClient = _client;
	}
	
	public void quitNativeClient() {
		m_nativeClient = 0;
	}
	
	/**
	 * Same guard as invitePlayers; state and variant are set synchronously, while building and
	 * creating the room is posted to the UI thread.
	 */
	public void startAutoMatch(int _gameType) {
		if (isSignedIn()) {
			if (m_match.state != MATCHSTATE_NONE) {
				Log.d("lab", "SocialGamingInterface: Can not start auto match. another match is already running");
				return;
			}
		
			m_match.state = MATCHSTATE_ROOMCREATING;
			m_match.variant = _gameType +1;
			m_match.refcount = 1;
			
			
			
	   	m_context.runOnUiThread(new Runnable() { 
	   		public void run() {	
	   			// Criteria (1, 1, 0) ask for exactly one automatic opponent, with no exclusive bit
	   			// mask.
	   			Bundle am = RoomConfig.createAutoMatchCriteria(1, 1, 0);
		
				// build the room config:
				RoomConfig.Builder roomConfigBuilder = makeRoomConfigBuilder();
				roomConfigBuilder.setAutoMatchCriteria(am);
				roomConfigBuilder.setVariant(m_match.variant);
				RoomConfig roomConfig = roomConfigBuilder.build();

				// create room:
				m_gameHelper.getGamesClient().createRoom(roomConfig);

				// prevent screen from sleeping during handshake
				m_context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	   		}
	   	});
		}
	}
	
	/**
	 * Converts the state into codes for native polling: 1 while a room is being created or
	 * matched, 2 when ready, 3 when idle after a non-zero status, and 0 otherwise, which covers
	 * INVITING, ROOMDESTROYING and a clean idle state.
	 */
	public int getMatchMakingResult() {
		
		switch (m_match.state) {
		case MATCHSTATE_ROOMCREATING:
		case MATCHSTATE_MATCHMAKING:
			return 1;
		case MATCHSTATE_READY:
			return 2;
		case MATCHSTATE_NONE:
			if (m_match.statusCode != 0)
				return 3;
			break;
		};
		
		return 0;
	}
	
	//_________________________________________________________________________________________________________	
	public void sendMessageToAllParticipants(byte[] _data) {
		// Only buffers the data; the once-per-second flush or quitMatch sends it. Example: a
		// 10-byte payload adds the length 10 as four bytes plus the payload, 14 bytes in all.
		Log.d("lab", "SocialGamingInterface: sent message, adding " + _data.length + " to outgoing-buffer");
		
		synchronized (m_sendBuffer) {
			try {
				m_sendDataBuffer.writeInt(_data.length);
				m_sendDataBuffer.write(_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void flushOutgoingMessages() {
	   // Without a connected client and a room nothing is sent and the buffer keeps growing until
	   // both exist.
	   if((m_gameHelper.getGamesClient().isConnected()) && (m_match.room != null) && (m_sendBuffer.size() > 0)) {
		   
		   byte[] data;
		   // Copy and reset under the lock, so messages appended at the same moment land in the
		   // next batch instead of being lost.
		   synchronized (m_sendBuffer) {
			   data = m_sendBuffer.toByteArray();
			   m_sendBuffer.reset();
		   }
		   

			// Each remote peer receives the whole batch as one reliable message, which
			// onRealTimeMessageReceived splits by its length prefixes. An exception for one peer
			// is swallowed so the others still get the batch; the buffer is already reset, so
			// nothing is sent again.
			for (String p : m_match.remoteParticipantIds) {
				try {
					Log.d("lab", "SocialGamingInterface: sending message to " + p + ", size = " + data.length );
			      
			      int result = m_gameHelper.getGamesClient().sendReliableRealTimeMessage(
			      		this,
			      		data,
			      		m_match.room.getRoomId(),
			      		p);
			      
			      Log.d("lab", "SocialGamingInterface: sent message, result = " + result);
			   } catch (Exception e){
			   }
			}
	   }
	}
	
	
	/**
	 * Accepted invitations come first: each is delivered with _accepted true, discards every
	 * pending invitation and is removed whatever native code returns. A pending invitation is
	 * removed only when native code returns true; false ends the loop and leaves it at the head
	 * for the next flush.
	 */
	private void flushInvitations() {
		synchronized (m_incomingInvitations) {
			Invitation invite = null;
			do  {
				invite = m_acceptedInvitations.peek();
				if (invite != null) {
					m_incomingInvitations.clear();
					nativeReceiveInvitation(m_nativeClient, invite.getInvitationId(), invite.getInviter().getDisplayName(),
							invite.getVariant()-1, true);
					m_acceptedInvitations.poll();
				} else {
					invite = m_incomingInvitations.peek();
					if (invite != null) {
						if (nativeReceiveInvitation(m_nativeClient, invite.getInvitationId(), invite.getInviter().getDisplayName(),
								invite.getVariant()-1, false)) {
							m_incomingInvitations.poll();
						} else {
							invite = null;
						}
					} 
				}
			} while(invite != null);
		}
	}
	
	/**
	 * Messages wait until the native match has started; each one is removed only after
	 * nativeReceiveMessage accepts it, so a refusal keeps the order and offers the same message
	 * again on the next flush.
	 */
	private void flushIncomingMessages() {
		
		if (m_match.nativeStarted) {
			Message msg = null;
			do  {
				msg = m_incomingMessages.peek();
				if (msg != null) {
					if(nativeReceiveMessage(m_nativeClient, msg.data, msg.senderParticipantId)) {
						m_incomingMessages.poll();
					} else {
						msg = null;
					}
				}
			} while(msg != null);	
		}
	}
	
	/**
	 * A participant counts as connected only if the room reports neither of those statuses and,
	 * for a remote peer, it is in connectedParticipantIds. With no room the status stays 4, so
	 * even the local participant reads false.
	 */
	private boolean isConnected(String _participantId, boolean _local) {
		// participant status: 3 = declined, 4 = left
		int status = 4;
		if (m_match.room != null) {
			status = m_match.room.getParticipantStatus(_participantId);
		}
		
		boolean connected;
		if (_local) {
			connected = true; // we can always receive local messages, even in single player mode
		} else {
			connected = m_match.connectedParticipantIds.contains(_participantId);
		}
		
		if (status == 4 || status == 3)
	      return false;
	   
		if (!connected)
			return false;
		
	   return true;
	}
	
	/**
	 * Builds two parallel arrays, where index i of ids matches index i of connected, for every
	 * remote participant, and sends them with the local flag on each flush while the native match
	 * runs.
	 */
	private void flushParticipantStates() {
		if (m_match.nativeStarted) {
			String[] ids = new String[m_match.remoteParticipantIds.size()];
			boolean[] connected = new boolean[m_match.remoteParticipantIds.size()];
			
			int index = 0;
			for (String id : m_match.remoteParticipantIds) {
				ids[index] = id;
				connected[index] = isConnected(id, false);
				++index;
			}
			nativeUpdateParticipantsStates(m_nativeClient, isConnected(m_match.localParticipantId, true), ids, connected);
		}
	}
	
	/**
	 * Native code must call this repeatedly. Invitations go first, then the start event, sent
	 * before any message so native code knows the participant ids before data arrives. When a
	 * started match stops running, the quit event is sent and the deferred reset from quitMatch
	 * happens here.
	 */
	public void flush() {
		if (m_nativeClient != 0 ) {
			
			
			synchronized (m_match) {
				flushInvitations();
				
				
				if (m_match.isRunning) {
					if (m_match.nativeStarted == false) {
						nativeOnMatchStarted(m_nativeClient, m_match.localParticipantId, m_match.remoteParticipantIds.toArray(new String[m_match.remoteParticipantIds.size()]));
						m_match.nativeStarted = true;
					}
		
					flushIncomingMessages();
					flushParticipantStates();
					
				} else {
					if (m_match.nativeStarted) {
						nativeOnMatchQuitted(m_nativeClient);
						m_match.nativeStarted = false;
						m_match.reset();
					} 
				}
			}
		}
	}
	
	/**
	 * May be called from any thread and more than once. The state check and reset run under the
	 * Match lock; leaving the room is posted to the UI thread.
	 */
	public void quitMatch() {
		Log.d("lab", "SocialGamingInterface: quitMatch - state " + m_match.state + " room " + m_match.room);
		synchronized (m_match) {
			// While a room is being created there is nothing to leave yet, so the match is just
			// reset and the screen may sleep again. The later room callback then finds a state other
			// than ROOMCREATING and leaves the room.
			if (m_match.state == MATCHSTATE_ROOMCREATING) {
				m_match.reset();
				m_context.runOnUiThread(new Runnable() {
					public void run() {
						m_context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
			}
			
			if ((m_match.room == null) || (m_match.state == MATCHSTATE_NONE)) {
				m_match.reset();
				return;
			}

		}
		
		m_match.state = MATCHSTATE_NONE; //disable quitMatch
		m_context.runOnUiThread(new Runnable() { 
   		public void run() {
   			Log.d("Lab", "quitMatch - UI Thread");
   			m_context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   			
   			synchronized (m_match) {
   				// Pending outgoing data is sent first, while the room id is still known.
   				// Exceptions from either step are ignored so the local cleanup below still runs.
   				if ((m_gameHelper.getGamesClient().isConnected()) && (m_match.room != null)) {
   					Log.d("Lab", "leaving room " + m_match.room);
   					
   					try {
   					flushOutgoingMessages(); //forceSend all
   					} catch (Exception e) {
   					}
   					
   					try {
   					m_gameHelper.getGamesClient().leaveRoom(SocialGamingInterface.this, m_match.room.getRoomId());
   					} catch (Exception e) {
   					}
   					Log.d("Lab", "done");
   				}
   				
   				// isRunning false makes the next flush send nativeOnMatchQuitted and reset; a null
   				// room stops the periodic sender.
   				m_incomingMessages.clear();
   				m_match.isRunning = false;
   				m_match.room = null;
   				if (!m_match.nativeStarted) { // we are not running on the native side which would flush the info
   					m_match.reset();
   				}
   			}
   		}
	});
   	
	}
	
	public void declineInvitation(String _invitationId) {
		// Only dismisses the invitation with the service; m_incomingInvitations is not changed
		// here.
		m_gameHelper.getGamesClient().dismissRoomInvitation(_invitationId);
	}
	
	/**
	 * No sign-in or state check is made here. Variant 0 makes onJoinedRoom accept the room
	 * whatever its variant, and the room's variant is then stored.
	 */
	public void acceptInvitation(String _invitationId) {
		Log.d("lab", "SocialGamingInterface: accepInvitation");
		m_match.state = MATCHSTATE_ROOMCREATING;
		m_match.variant = 0;
		m_match.refcount = 1;
		
		 m_context.runOnUiThread(new Runnable() { 
      		public void run() {
      			// build the room config:
      			RoomConfig.Builder roomConfigBuilder = makeRoomConfigBuilder();
      			roomConfigBuilder.setInvitationIdToAccept(_invitationId);
      			m_gameHelper.getGamesClient().joinRoom(roomConfigBuilder.build());
      			
      			// prevent screen from sleeping during handshake
      			m_context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      		}
      	});
	}
	
	private RoomConfig.Builder makeRoomConfigBuilder() {
      // Every room gets this object as its update, message and status listener, which is how the
      // callbacks below reach m_match.
      return RoomConfig.builder(this)
              .setMessageReceivedListener(this)
              .setRoomStatusUpdateListener(this);
  }
	
	
	///////////////////////////////////////////////
   ///////////////////////////////////////////////   GOOGLE GAMES CLIENT CONNECTION CALLBACKS
   ///////////////////////////////////////////////
	
	
	@Override
	public void onConnected(Bundle connectionHint) {
   		// The invitation listener is registered only while the games client is connected. An
   		// invitation in the connection hint was accepted outside the app, so it goes to the
   		// accepted list that flushInvitations delivers first.
   		if (m_gameHelper.getGamesClient().isConnected()) {
   			m_gameHelper.getGamesClient().registerInvitationListener(this);
   		}
   		
   		if (connectionHint != null) {
   			Invitation inv = connectionHint.getParcelable("invitation");
   			if (inv != null) {
   				m_acceptedInvitations.offer(inv);
   			}
   		}
	}

	@Override
	public void onDisconnected() {
		synchronized (m_match) {
			quitMatch();
			// Set after quitMatch so that its reset does not clear it; getMatchMakingResult then
			// reports 3.
			m_match.statusCode = 7000;
		}
	}

	///////////////////////////////////////////////
   ///////////////////////////////////////////////   GOOGLE GAMES HELPER CONNECTION CALLBACKS
   ///////////////////////////////////////////////	
	
	@Override
	public void onSignInFailed() {
		Log.d("lab", "SocialGamingInterface: Sign In Failed");
	}
	
	@Override
	public void onSignInSucceeded() {
		Log.d("lab", "SocialGamingInterface: Sign In Succeeded");
	}
	
	
	///////////////////////////////////////////////
   ///////////////////////////////////////////////   GOOGLE GAMES ROOM CALLBACKS
   ///////////////////////////////////////////////
	

	@Override
	public void onJoinedRoom(int statusCode, Room room) {
		// Joining side of the handshake: a non-zero status quits and records the code. Otherwise
		// the room is recorded first, so that quitMatch has a room to leave when the state is no
		// longer ROOMCREATING or the room differs from a requested non-zero variant.
		Log.d("Log", "SocialGamingInterface: onJoinedRoom " + statusCode + " state " + m_match.state);
		if (statusCode != 0) {
			quitMatch();
			m_match.statusCode = statusCode;
			return;
		}
		m_match.statusCode = statusCode;
		updateMatch(room);
		
		if ( (m_match.state != MATCHSTATE_ROOMCREATING) || (m_match.variant != 0 && m_match.variant != room.getVariant())  ) {
			m_match.state = MATCHSTATE_ROOMDESTROYING;
			quitMatch();
			return;
		}
		// MATCHMAKING is what onRoomConnected later requires; the stored variant becomes the
		// room's own.
		m_match.state = MATCHSTATE_MATCHMAKING;
		m_match.variant = room.getVariant();
		
		// show waiting room UI
		 m_context.runOnUiThread(new Runnable() { 
	   		public void run() {
	   			// Integer.MAX_VALUE as the minimum number of participants means the waiting room
	   			// returns RESULT_OK only once every participant is connected.
	   			m_context.startActivityForResult(
	   	           m_gameHelper.getGamesClient().getRealTimeWaitingRoomIntent(room, Integer.MAX_VALUE),
	   	           RC_WAITING_ROOM
	   				);
	   		}
	   	});	
		
	}

	@Override
	public void onLeftRoom(int statusCode, String roomId) {
		Log.d("Log", "SocialGamingInterface: onLeftRoom " + statusCode);
		
		// quit the match if the left room is the current one
		if (m_match.room != null && m_match.room.getRoomId().equals(roomId)) {
			quitMatch();
		}
		
	}

	@Override
	public void onRoomConnected(int statusCode, Room room) {
		Log.d("Log", "SocialGamingInterface: onRoomConnected " + statusCode);
		if(statusCode != 0) {
			quitMatch();
			m_match.statusCode = statusCode;
			return;
		} 
		
		m_match.statusCode = statusCode;
		updateMatch(room); // this sets room and participant ids in m_match
	
		// Any other state means the match was quit or replaced while connecting, so the freshly
		// connected room is left.
		if (m_match.state != MATCHSTATE_MATCHMAKING) {
			m_match.state = MATCHSTATE_ROOMDESTROYING;
			quitMatch();
			return;
		}
		
		// READY makes getMatchMakingResult return 2; the native match starts only when the waiting
		// room returns RESULT_OK and flush sees isRunning.
		m_match.state = MATCHSTATE_READY;
	}

	@Override
	public void onRoomCreated(int statusCode, Room room) {
		Log.d("Log", "SocialGamingInterface: onRoomCreated " + statusCode);
		
		if(statusCode != 0) {
			quitMatch();
			m_match.statusCode = statusCode;
			return;
		}
		m_match.statusCode = statusCode;
		updateMatch(room);
		

		
		// Creator side: the room must match the exact variant stored before createRoom; a mismatch
		// or another state means the match changed meanwhile, so the new room is left.
		if ((m_match.state != MATCHSTATE_ROOMCREATING) || (m_match.variant != room.getVariant()) ) {
			m_match.state = MATCHSTATE_ROOMDESTROYING;
			quitMatch();
			return;
		}
		
		// show the waiting room UI
		m_match.state = MATCHSTATE_MATCHMAKING;
		
		m_context.runOnUiThread(new Runnable() { 
	   		public void run() {
	   			m_context.startActivityForResult(
		      			      m_gameHelper.getGamesClient().getRealTimeWaitingRoomIntent(room, Integer.MAX_VALUE),
		      			      RC_WAITING_ROOM);
	   		}
	   	});	
		
	}

	///////////////////////////////////////////////
   ///////////////////////////////////////////////   GOOGLE GAMES ROOM MESSAGE CALLBACKS
   ///////////////////////////////////////////////
	
	@Override
	public void onRealTimeMessageReceived(RealTimeMessage realTimeMessage) {
		Log.d("log", "SocialGamingInterface: onRealTimeMessageReceived from " + realTimeMessage.getSenderParticipantId());
		
		// Splits a batch built by sendMessageToAllParticipants: read a four-byte length, then that
		// many bytes, until no bytes remain. Example: 7 bytes holding length 3 and three payload
		// bytes give one message.
		ByteArrayInputStream bis = new ByteArrayInputStream(realTimeMessage.getMessageData());
		DataInputStream dis = new DataInputStream(bis);
		
		try {
			while (dis.available() > 0) {
			
				int dataLength = dis.readInt();
				
				// For a ByteArrayInputStream, available() is the exact count of unread bytes. A
				// negative or oversized length stops parsing; the rest of the packet is dropped,
				// but messages already queued stay.
				if (dataLength < 0 || dataLength > dis.available()) {
					Log.d("log", "SocialGamingInterface: invalid message length " + dataLength + " from " + realTimeMessage.getSenderParticipantId());
					break;
				}
				
				byte[] data = new byte[dataLength];
				
				dis.readFully(data);
				
				// Every message in one packet carries the packet's sender id.
				m_incomingMessages.offer(new Message(data, realTimeMessage.getSenderParticipantId()));

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRealTimeMessageSent(int statusCode, int tokenId,
			String recipientParticipantId) {
		// Send results are only logged; a failed reliable send is not retried.
		Log.d("log", "SocialGamingInterface: onRealTimeMessageSent to " + recipientParticipantId + " token = " + tokenId + " statusCode = " + statusCode);
	}
	
	
	
	
	////////////////////////////////////////
	////////////////////////////////////////	ROOM UPDATE LISTENERS
	////////////////////////////////////////
	
	
	
	private void updateMatch(Room room) {
		// Called by every room status callback, so room, local id and remote ids follow the newest
		// Room; remote ids are every participant except the local player's, in the room's order.
		// connectedParticipantIds is left for the peer callbacks to adjust.
		synchronized (m_match ) {
			m_match.room = room;
			m_match.localParticipantId = room.getParticipantId(m_gameHelper.getGamesClient().getCurrentPlayerId());
			m_match.remoteParticipantIds.clear();
			for(String id : room.getParticipantIds()) {
				if(!id.equals(m_match.localParticipantId)) {
					m_match.remoteParticipantIds.add(id);
				}
			}
		}
	}



	@Override
	public void onConnectedToRoom(Room room) {
		updateMatch(room);
	}



	@Override
	public void onDisconnectedFromRoom(Room room) {
		updateMatch(room);
	}



	@Override
	public void onPeerDeclined(Room room, List<String> participantIds) {
		updateMatch(room);
	}



	@Override
	public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
		updateMatch(room);
	}



	@Override
	public void onPeerJoined(Room room, List<String> participantIds) {
		updateMatch(room);
	}



	@Override
	public void onPeerLeft(Room room, List<String> participantIds) {
		Log.d("lab", "SocialGaminginterface: onPeerLeft");
		updateMatch(room);
	}



	@Override
	public void onPeersConnected(Room room, List<String> participantIds) {
		Log.d("lab", "SocialGaminginterface: onPeersConnected");
		updateMatch(room);
		// This list, not the room, is what isConnected checks for remote peers.
		m_match.connectedParticipantIds.addAll(participantIds);
	}



	@Override
	public void onPeersDisconnected(Room room, List<String> participantIds) {
		Log.d("lab", "SocialGaminginterface: onPeersDisconnected");
		updateMatch(room);
		// removeAll drops every occurrence of each id, so a peer connected twice is still fully
		// removed.
		m_match.connectedParticipantIds.removeAll(participantIds);
	}



	@Override
	public void onRoomAutoMatching(Room room) {
		updateMatch(room);
	}



	@Override
	public void onRoomConnecting(Room room) {
		updateMatch(room);
	}
	
	@Override
	public void onP2PConnected(String participantId) {
		Log.d("lab", "SocialGamingInterface: onP2PConnected");
	}
	
	@Override
	public void onP2PDisconnected(String participantId) {
		Log.d("lab", "SocialGamingInterface: onP2PDisconnected");
		// A lost peer-to-peer link alone marks the participant as not connected; onP2PConnected
		// does not add it back, only onPeersConnected does.
		m_match.connectedParticipantIds.remove(participantId);
	}
	
	///////////////////////////////////////////////
   ///////////////////////////////////////////////   INVITATION HANDLING
   ///////////////////////////////////////////////
	
	
	@Override
	public void onInvitationReceived(Invitation invitation) {
		
		synchronized (m_incomingInvitations) {
			// A frozen copy keeps the invitation data usable after the callback returns, since
			// flushInvitations reads it later on another thread.
			m_incomingInvitations.add(invitation.freeze());
		}
	}

	@Override
	public void onInvitationRemoved(String invitationId) {
		// Removes only the first pending invitation with a matching id, with null ids compared
		// safely; accepted invitations are not searched.
		synchronized (m_incomingInvitations) {
			Iterator<Invitation> it = m_incomingInvitations.iterator();
			while (it.hasNext()) {
				Invitation invitation = it.next();
				if (invitationId == null ? invitation.getInvitationId() == null : invitationId.equals(invitation.getInvitationId())) {
					it.remove();
					break;
				}
			}
		}
	}
	
	
	
	
	
	///////////////////////////////////////////////
   ///////////////////////////////////////////////   NATIVE CALLBACKS
   ///////////////////////////////////////////////
	
	private native void nativeOnMatchStarted(int client, String _localParticipantId, Object[] _remoteParticipantIds);
	/**
	 * The id and connected arrays are parallel and as long as remoteParticipantIds.
	 */
	private native void nativeUpdateParticipantsStates(int client, boolean _local, Object[] _participantIds, boolean[] _connectedList);
	/**
	 * Returns whether native code took the message; false makes flushIncomingMessages keep it at
	 * the head of the queue.
	 */
	private native boolean nativeReceiveMessage(int client, byte[] _data, String _senderId);
	private native void nativeOnMatchQuitted(int client);
	/**
	 * The boolean result matters only for pending invitations, where false keeps the invitation
	 * queued; accepted ones are removed regardless.
	 */
	private native boolean nativeReceiveInvitation(int client, String _invitationId, String _inviterName, int _gameType, boolean _accepted);	
	
}

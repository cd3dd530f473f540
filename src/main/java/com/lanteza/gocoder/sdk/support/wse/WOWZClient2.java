/*
 * Connects a Java streaming session to the native wowza.Lib library, either as a publisher or as a
 * player. A caller sets the config and opens the session. A publisher then sends encoded NAL units
 * and AAC frames; a player calls playerLoop repeatedly while incoming frames go to its receivers.
 * The native side reports back through the single static LibWowza, which finds this client by
 * session key and calls onMessage or onBuffer. Those callbacks set sessionActive, streamState,
 * clientState and sessionLastError, which the public methods read. Data events travel as JSON:
 * replies are matched to callbacks by request id, and incoming messages are sent to listeners by
 * their first key.
 */
package com.lanteza.gocoder.sdk.support.wse;

import com.lanteza.gocoder.sdk.api.WowzaGoCoder;
import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcastConfig;
import com.lanteza.gocoder.sdk.api.data.WOWZData;
import com.lanteza.gocoder.sdk.api.data.WOWZDataEvent;
import com.lanteza.gocoder.sdk.api.data.WOWZDataItem;
import com.lanteza.gocoder.sdk.api.data.WOWZDataList;
import com.lanteza.gocoder.sdk.api.data.WOWZDataMap;
import com.lanteza.gocoder.sdk.api.data.WOWZDataScope;
import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.api.errors.WOWZStreamingError;
import com.lanteza.gocoder.sdk.api.logging.WOWZLog;
import com.lanteza.gocoder.sdk.api.player.WOWZPlayerAPI;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wowza.Lib;

final public class WOWZClient2
{
	private final static String TAG = WOWZClient2.class.getSimpleName();


	//
	// log level of the native library
	//
	final public int getLogLevel()
	{
		return libWowza.logLevel;
	}

	/**
	 * Delegates to the shared static LibWowza, so the level applies to the native library as a
	 * whole and not only to this client.
	 */
	final public void setLogLevel(int level)
	{
		libWowza.setLogLevel(level);
	}


	//
	// results
	//
	public static final int RESULT_OK = 0;
	public static final int RESULT_FAILURE = 1;
	/**
	 * NEED_RECONNECT is set only by onMessage, and it is the one clientState value that playerLoop
	 * answers by reopening the session.
	 */
	public static final int RESULT_NEED_RECONNECT = 2;

	//
	// session types
	//
	public static final int SESSION_TYPE_PUBLISHER = 0;
	public static final int SESSION_TYPE_PLAYER = 1;

	/**
	 * Reconnects allowed per openSession call; openSession resets the counter, so with 2 the third
	 * reconnect request makes playerLoop return RESULT_FAILURE.
	 */
	private static final int RECONNECT_ATTEMPTS = 2;


	//
	// session state
	//
	WOWZPlayerAPI.WZVideoStreamReceiver videoCallback;
	WOWZPlayerAPI.WZAudioStreamReceiver audioCallback;
	int sessionReconnects = 0;
	long sessionAudioFrames = 0;
	long sessionVideoFrames = 0;
	long sessionDataFrames = 0;
	/**
	 * Written by the native callback thread in onMessage and read by playerLoop and
	 * getStreamState, hence volatile.
	 */
	volatile int streamState = STREAMSTATE_START;
	/**
	 * Only onMessage sets this, on start, publish, play or stop messages; until one arrives,
	 * sendNalWithTimecode and sendAACWithTimecode refuse frames and getDuration reports 0.
	 */
	private boolean sessionActive;
	volatile boolean connected = false;
	/**
	 * Holds a RESULT_* value; open resets it to RESULT_OK, and onMessage moves it to FAILURE or
	 * NEED_RECONNECT for playerLoop to return or act on.
	 */
	volatile int clientState = RESULT_OK;


	// key of the native session
	private String libKey;

	/**
	 * setSessionConfig passes the caller's config to set on this instance instead of replacing the
	 * field, and open reads host, port, URL, stream name and credentials from it.
	 */
	private WOWZBroadcastConfig sessionConfig = new WOWZBroadcastConfig();
	long sessionStartMs;
	int sessionLastError = 0;
	/**
	 * Null until the first play metadata message; each later metadata message replaces the whole
	 * map.
	 */
	WOWZDataMap sessionMeta;
	final boolean publishing;
	private boolean vidEnabled = true;
	private boolean audEnabled = true;

	//
	// Mappings
	//
	private final HashMap<Integer, WOWZDataEvent.ResultCallback> mapIdToResultCallback = new HashMap<>();
	/**
	 * Each map is guarded by synchronizing on the map itself, because the caller's thread and the
	 * native callback thread both use it.
	 */
	private final HashMap<String, WOWZDataEvent.EventListener> mapNameToEventListener = new HashMap<>();

	//
	// AAC profiles and sample rates, indexed by the ADTS header fields
	//
	final static String[] PROFILES = {"Main",
		"Low",
		"Scalable",
		"Reserved"};

	/**
	 * Fourteen entries; indexes 10 to 13 hold 0 and are logged as rate 0.
	 */
	static final int[] RATES = {96000,
		88200,
		64000,
		48000,
		44100,
		32000,
		24000,
		16000,
		12000,
		11025,
		0,
		0,
		0,
		0};

	/**
	 * Values of streamState: 100 before any stream message, then set by onMessage on publish,
	 * unpublish, denial, play or play stop.
	 */
	static final int STREAMSTATE_START = 100;
	static final int STREAMSTATE_PUBLISH = 200;
	static final int STREAMSTATE_UNPUBLISH = 300;
	static final int STREAMSTATE_PUBLISH_DENIED = 230;
	static final int STREAMSTATE_PLAY = 400;
	static final int STREAMSTATE_PLAYFAILED = 401;
	static final int STREAMSTATE_PLAYSTOP = 402;


	//
	// public
	//
	final public int getStreamState()
	{
		return this.streamState;
	}

	final public boolean isSessionActive()
	{
		return sessionActive;
	}


	final public void setSessionConfig(WOWZBroadcastConfig cfg)
	{
		this.sessionConfig.set(cfg);
	}

	final public WOWZDataMap getStreamMetadata()
	{
		return sessionMeta;
	}

	final public WOWZError getLastError()
	{
		return getLastError(false);
	}

	/**
	 * Reads the code before the optional reset, so a call with clear=true still reports the error
	 * it clears; code 0 means no error and yields null.
	 */
	final public WOWZError getLastError(boolean clear)
	{
		WOWZError err;
		int code = sessionLastError;
		if (clear) {
			sessionLastError = 0;
		}
		if (0 == code) {
			err = null;
		} else {
			WOWZLog.debug("getLastError err:" + code);
			WOWZStreamingError sErr = new WOWZStreamingError(code);
			err = new WOWZError(sErr);
		}
		return err;
	}


	/**
	 * Elapsed time since the last successful connect, e.g. a start at 1000 ms and now at 4500 ms
	 * gives 3500; 0 while no session is active.
	 */
	final public long getDuration()
	{
		return !sessionActive ? 0 : System.currentTimeMillis() - sessionStartMs;
	}


    final public void setVideoEnabled(boolean isEnabled) {
        WOWZLog.debug("setVideoEnabled:" + isEnabled);
		this.vidEnabled = isEnabled;
    }


    final public void setAudioEnabled(boolean isEnabled) {
        WOWZLog.debug("setAudioEnabled:" + isEnabled);
		this.audEnabled = isEnabled;
    }

	// ctor
	WOWZClient2() {
		// A client made this way is always a player.
		this.publishing = false; // play
        WOWZLog.debug("WOWZClient2 PLAY");
	}

	// ctor
	WOWZClient2(int sessionType)
	{
        // Any session type other than SESSION_TYPE_PUBLISHER makes a player.
        boolean isPublishing = (sessionType == SESSION_TYPE_PUBLISHER);
        this.publishing = isPublishing;
        WOWZLog.debug("WOWZClient2 '" + (isPublishing ? "PUBLISH" : "PLAY"));
	}

	/**
	 * Resets the reconnect counter so playerLoop gets the full RECONNECT_ATTEMPTS budget for this
	 * session; the role comes from the constructor, not from sessionType.
	 */
	final public int openSession(int sessionType)
	{
		WOWZLog.debug(TAG, "openSession " + ( this.publishing ? "PUBLISH" : "PLAY") );

		this.sessionReconnects = 0;
		return this.open();
	}

	/**
	 * Stores the receivers before opening, so native frames that arrive at once have somewhere to
	 * go and the first playerLoop call sees the same receivers.
	 */
	final public int openSession(int sessionType, long sessionPosition, WOWZPlayerAPI.WZVideoStreamReceiver videoFrameReceiver, WOWZPlayerAPI.WZAudioStreamReceiver audioFrameReceiver)
	{
		WOWZLog.debug(TAG, "openSession PLAY");

		this.videoCallback = videoFrameReceiver;
		this.audioCallback = audioFrameReceiver;
		this.sessionReconnects = 0;
		return this.open();
	}



	/**
	 * Validates the config, replaces any previous native session with a new one, connects and
	 * starts it; returns RESULT_OK or RESULT_FAILURE. Success means only that the connect call
	 * returned true, since sessionActive is set later by onMessage.
	 */
	private final int open()
	{
        WOWZLog.debug(TAG, "open " + (publishing ? "PUBLISH" : "PLAY") );
		String host = sessionConfig.getHostAddress();
		String path = sessionConfig.getConnectionURL();
		int port = sessionConfig.getPortNumber();

		WOWZLog.debug(TAG, "open host:" + host + " port:" + port + " url:" + path);

		int err = WOWZClient2.RESULT_OK;

		// check config
		if (err == RESULT_OK) {
			// Each check runs only while err is still OK, so sessionLastError records the first
			// invalid field: an empty host stops before the URL or port is examined.
			if (null == host || host.length() <= 0) {
				err = WOWZClient2.RESULT_FAILURE;
				WOWZLog.debug(TAG, "open invalid host:" + host);
				sessionLastError = 48;
			}
		}

		if (err == RESULT_OK) {
			if (null == path || path.length() <= 0) {
				err = WOWZClient2.RESULT_FAILURE;
				WOWZLog.debug(TAG, "open invalid url:" + path);
				sessionLastError = 60;
			}
		}
		if (err == RESULT_OK) {
			if (port <= 0) {
				err = WOWZClient2.RESULT_FAILURE;
				WOWZLog.debug(TAG, "open invalid port:" + port);
				sessionLastError = 9;
			}
		}

		// connect
		if (err == RESULT_OK) {
			// Clears a failure or reconnect request left by the previous attempt, so playerLoop
			// does not act on it again after this reopen.
			this.clientState = RESULT_OK;
			this.sessionVideoFrames = 0;
			this.sessionAudioFrames = 0;

			// The user agent string differs for playback, then appends the SDK version and build
			// number after a colon.
			String wowzaUserAgent = (publishing ? "Wowza GoCoder SDK/" : "Playback Wowza GoCoder SDK/") + WowzaGoCoder.SDK_VERSION + ":" + WowzaGoCoder.SDK_BUILD_NUMBER;
			// a reconnect replaces the previous native session, which is destroyed first
			libWowza.destroy(this.libKey);
			// On the first open libKey is null and destroy returns at once, because create never
			// registers a null key.
			this.libKey = libWowza.create(this.publishing, wowzaUserAgent, sessionConfig.getStreamName(), this);

			String username = sessionConfig.getUsername();
			String password = sessionConfig.getPassword();
			// Credentials are passed if either one is set, so a null username with a password
			// still reaches the native side.
			if (username != null || password != null) {
				// pass the credentials to the native session
				Lib.setAuthCredentials(this.libKey, username, password);
			}

			try {
				// The key from create may be null if the native create failed; the call is wrapped
				// so any Throwable counts as a connect failure.
				boolean r = Lib.connectWOWZ(this.libKey, host, port, path);
				if (!r) {
					WOWZLog.debug("connect failed");
					err = WOWZClient2.RESULT_FAILURE;
					sessionLastError = 48;
				} else {
					// Set before sessionStart so getDuration measures from the moment the connect
					// succeeded.
					this.sessionStartMs = System.currentTimeMillis();

					// publisher: announce the encoder configuration
					if (this.publishing) {
						// The video bitrate is fixed at 800000 whatever the frame size.
						Lib.setVideoConfig(this.libKey, this.sessionConfig.getVideoFrameWidth(), this.sessionConfig.getVideoFrameHeight(), this.sessionConfig.getVideoFramerate(), 800000);
						// A sample rate of 44100 or more gets 64000, e.g. 48000 gives 64000 and
						// 22050 gives 32000.
						int bitrate = 44100 <= this.sessionConfig.getAudioSampleRate() ? 64000 : 32000;
						Lib.setAudioConfig(this.libKey, this.sessionConfig.getAudioChannels(), this.sessionConfig.getAudioSampleRate(), bitrate);
					}

					// start
					Lib.sessionStart(libKey);
				}
			} catch (Throwable e) {
				// Unlike the failed connect above, an exception leaves sessionLastError unchanged.
				WOWZLog.error("Exception", e);
				WOWZLog.debug("connect failed");
				err = WOWZClient2.RESULT_FAILURE;
			}
		}
		return err;
	}


	/**
	 * Stops the native session, logs its stats and releases the key, so later native callbacks for
	 * this key are dropped by LibWowza.
	 */
	final public void disconnect()
	{
		WOWZLog.debug(TAG, "disconnect");
		try {
			Lib.disconnect(libKey);
			try {
				// Stats are read after disconnect but before destroy, while the native session
				// still exists; a JSON failure here is logged and does not skip destroy.
				JSONObject j = new JSONObject( Lib.getStats(libKey) );
				WOWZLog.debug(TAG, "stats: " + j.toString(2) );
			} catch (JSONException e) {
				WOWZLog.error(TAG, "Exception", e);
			}
			// Any Throwable from the earlier calls skips this step, leaving the key registered.
			libWowza.destroy(libKey);
		} catch (Throwable e) {
			WOWZLog.error("Exception", e);
		}
	}



	/**
	 * Meant to be called repeatedly on the playback thread; each call waits about 300 ms and
	 * returns the current clientState, or the result of a reconnect when the native side asked for
	 * one.
	 */
	final public int playerLoop(WOWZPlayerAPI.WZVideoStreamReceiver videoFrameReceiver, WOWZPlayerAPI.WZAudioStreamReceiver audioFrameReceiver)
	{
		if (this.videoCallback != videoFrameReceiver || this.audioCallback != audioFrameReceiver) {
			WOWZLog.debug(TAG, "frame receiver changed, should never happen, right???");
			// just try to follow anyway
			this.videoCallback = videoFrameReceiver;
			this.audioCallback = audioFrameReceiver;
		}

		int err = RESULT_OK;

		if (this.clientState != RESULT_OK) {
			WOWZLog.debug(TAG, "playerLoop not RESULT_OK");
			err = this.clientState;
		} else {
			// Captured before the sleep so that a state change made by the callback thread during
			// the wait can be logged.
			int lastStreamState = this.streamState;
			try {
				// An interrupt only shortens the wait; the interrupted status is not restored.
				Thread.sleep(300);
			} catch (InterruptedException e) {

			}

			if (lastStreamState != streamState) {
				WOWZLog.debug(TAG, "playerLoop stream state change:" + lastStreamState + " ==> " + streamState);
			}

			// the native session asked for a reconnect, try again a limited number of times
			if (this.RESULT_NEED_RECONNECT == this.clientState) {
				// Trace with 2 attempts: the first and second NEED_RECONNECT reopen the session
				// and raise the counter to 1 and 2; the third returns RESULT_FAILURE.
				if (this.sessionReconnects >= RECONNECT_ATTEMPTS) {
					WOWZLog.debug(TAG, "playerLoop no more reconnect attempts");
					err = RESULT_FAILURE;
				} else {
					this.sessionReconnects++;
					WOWZLog.debug(TAG, "playerLoop reconnect attempt:" + this.sessionReconnects);
					err = this.open();
				}
			} else {
				err = this.clientState;
			}
		}

		return err;
	}


	/**
	 * Sends the SPS and then the PPS as two separate video packets, each behind a 4-byte 00 00 00
	 * 01 start code, with timestamp 0.
	 */
	final public void prepareNALSPS(byte[] sps, byte[] pps)
	{
		WOWZLog.debug(TAG, "prepareNALSPS");

		StringBuilder sb = new StringBuilder();
		for (int i=0; i<sps.length; i++) {
			sb.append(String.format("%02X ", sps[i]));
		}
		WOWZLog.debug(TAG, "sps " + sb.toString());

		sb = new StringBuilder();
		for (int i=0; i<pps.length; i++) {
			sb.append(String.format("%02X ", pps[i]));
		}
		WOWZLog.debug(TAG, "pps " + sb.toString());

		// send first sps
		int size = Math.max(sps.length, pps.length) + 4;
		// One buffer serves both packets: e.g. a 10-byte SPS and a 4-byte PPS give 14 bytes, sent
		// first as 14 bytes and then as 8, with the length limiting each send.
		byte[] temp = new byte[size];
		temp[0] = 0x00;
		temp[1] = 0x00;
		temp[2] = 0x00;
		temp[3] = 0x01;

		System.arraycopy(sps, 0, temp, 4, sps.length);
		Lib.sendVideo(libKey, 0, sps.length+4, temp);

		// send pps
		System.arraycopy(pps, 0, temp, 4, pps.length);
		// The PPS overwrites the SPS from offset 4 onward; any SPS bytes beyond the PPS length
		// stay in the buffer but fall outside the length passed.
		Lib.sendVideo(libKey, 0, pps.length+4, temp);
	}


	/**
	 * Passes the buffer to the native session only while sessionActive is set; the timeout
	 * argument is not used.
	 */
	final public int sendNalWithTimecode(long timeUs, byte[] buf, int len, int timeout)
	{
		int err = WOWZClient2.RESULT_OK;
		if (!this.sessionActive) {
			err = WOWZClient2.RESULT_FAILURE;
			WOWZLog.debug(TAG, "session is not active");
		} else {
			Lib.sendVideo(libKey, timeUs, len, buf);
		}
		return err;
	}

	/**
	 * Same gate as for video: before the native side reports the session started, frames are
	 * refused with RESULT_FAILURE.
	 */
	final public int sendAACWithTimecode(long timeUs, byte[] buf, int len, int timeout)
	{
		int err = WOWZClient2.RESULT_OK;
		if (!this.sessionActive) {
			err = WOWZClient2.RESULT_FAILURE;
			WOWZLog.debug(TAG, "session is not active");
		} else {
			Lib.sendAudio(libKey, timeUs, len, buf);
		}
		return err;
	}

	//
	// incoming media
	//
	private final void handleAudio(long pts, byte[] buf)
	{
		// log the ADTS header of the first frame only
		if (0 == this.sessionAudioFrames++) {

			// The post-increment in the test makes only the first frame of a session log its
			// header. Worked example: buf[2]=0x50 gives profile (0x50>>>6)&3=1, which is Low, and
			// rate index (0x50>>>2)&0x0f=4, which is 44100.
			boolean isMPEG4 = ((buf[1] & 0x08) == 0);
			int audioLayerID    = (buf[1] >>> 1) & 0x03;
			int audioProfileID  = (buf[2] >>> 6) & 0x03;
			int audioNoChannel  = (((buf[2]&0x02) + (buf[3] >>> 6)) & 0x03);
			int audioSampleRate = (buf[2] >>> 2)  & 0x0f;

			WOWZLog.debug(TAG, "handleAudio aac" +
				" type:" + (isMPEG4 ? "mpeg4" : "mpeg2") +
				" profile:" + PROFILES[audioProfileID] +
				" layer:" + audioLayerID +
				" rate:" + RATES[audioSampleRate] +
				" channels:" + audioNoChannel);

			WOWZLog.debug(TAG, String.format("handleAudio hdr %02X %02X %02X", buf[0], buf[1], buf[2]));
		}

		// Every audio frame is forwarded with the constant 5; config frames use 6, which is how
		// the receiver tells them apart.
		audioCallback.onAudioSampleReceived(5, pts, buf);
	}


	/**
	 * Dumps the whole config buffer in hex before forwarding it, with type 6, to the audio
	 * receiver.
	 */
	private final void handleAudioConfig(long pts, byte[] buf)
	{
		WOWZLog.debug(TAG, "handleAudioConfig");
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<buf.length; i++) {
			sb.append(String.format("%02X ", buf[i]));
		}
		WOWZLog.debug(TAG, "buffer " + sb.toString());
		audioCallback.onAudioSampleReceived(6, pts, buf);
	}

	/**
	 * Forwards the config buffer to the video receiver with type 4, separate from the frame types
	 * 1 and 2 used by handleVideo.
	 */
	private final void handleVideoConfig(long pts, byte[] buf)
	{
		WOWZLog.debug(TAG, "handleVideoConfig");
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<buf.length; i++) {
			sb.append(String.format("%02X ", buf[i]));
		}
		WOWZLog.debug(TAG, "buffer " + sb.toString());
		videoCallback.onVideoFrameReceived(4, pts, buf, 0);
	}

	/**
	 * Expects a 4-byte start code followed by the NAL header. Only NAL types 1 and 5 are counted
	 * and forwarded; every other type is dropped.
	 */
	private final void handleVideo(long pts, byte[] buf)
	{
		if (5 >= buf.length) {
			WOWZLog.debug(TAG, "handleVideo has buffer length error size:" + buf.length + ", should never happen!!!" );
		}
		else {
			int type = 1;
			int pos = 4;
			// The low 5 bits of the header give the NAL type: e.g. 0x65 gives 5, forwarded as type
			// 1, and 0x41 gives 1, forwarded as type 2.
			int nal = buf[pos] & 0x1f;

			if (0x01 == nal || 0x05 == nal) {

				this.sessionVideoFrames++;

				if (0x01 == nal) {
					type = 2;
				}
				videoCallback.onVideoFrameReceived(type, pts, buf, 0);
			}
		}
	}

	/**
	 * One listener per name; registering the same name again replaces the previous listener.
	 */
	final public void registerFunctionCallRequestListener(String name, WOWZDataEvent.EventListener eventListener)
	{
		WOWZLog.debug(TAG, "registerFunctionCallRequestListener " + name);
		synchronized (this.mapNameToEventListener) {
			this.mapNameToEventListener.put(name, eventListener);
		}
	}

	/**
	 * Removes whatever listener is stored under the name; the listener argument is not compared.
	 */
	final public void unregisterFunctionCallRequestListener(String name, WOWZDataEvent.EventListener eventListener)
	{
		WOWZLog.debug(TAG, "unregisterFunctionCallRequestListener " + name);
		synchronized (this.mapNameToEventListener) {
			this.mapNameToEventListener.remove(name);
		}
	}

	/**
	 * Also drops pending result callbacks, so replies that arrive later are logged as unknown ids
	 * and reach no caller.
	 */
	final public void clearFunctionCallbacks()
	{
		WOWZLog.debug(TAG, "clearFunctionCallbacks");
		synchronized (this.mapNameToEventListener) {
			this.mapNameToEventListener.clear();
		}

		synchronized (this.mapIdToResultCallback) {
			this.mapIdToResultCallback.clear();
		}
	}

	/**
	 * Converts the parameters to JSON; nothing is sent if conversion returns null, which happens
	 * only on a JSONException.
	 */
	final public void sendFunctionCallRequest(WOWZDataScope eventScope, String name, WOWZDataMap inputParams, WOWZDataEvent.ResultCallback resultCallback)
	{
		JSONObject json = this.dataToJson(inputParams);
		if (json == null) {
			WOWZLog.error(TAG, "sendFunctionCallRequest: parameters not convertible to JSON");
			return;
		}
		String jObj = json.toString();
		// STREAM data is sent on the stream with no reply expected, so resultCallback is ignored;
		// MODULE calls return an id that links the later reply to resultCallback.
		switch(eventScope) {
			case STREAM:
				WOWZLog.debug(TAG, "sendData " + inputParams.toString());
				WOWZLog.debug(TAG, "sendData " + jObj);
				Lib.sendData(libKey, 0, jObj);
				this.sessionDataFrames++;
				break;
			case MODULE:
				WOWZLog.debug(TAG, "callServerModule " + name + " " + inputParams.toString());
				WOWZLog.debug(TAG, "callServerModule " + jObj);
				// A positive return is the request id; the reply comes back through onMessage code
				// 201 with that id as state, and handleResult uses it.
				int r = Lib.callServerModule(libKey, name, jObj);
				if (r <= 0) {
					WOWZLog.error(TAG, "callServerModule failed r:" + r);
				}
				else {
					synchronized (this.mapIdToResultCallback) {
						this.mapIdToResultCallback.put(r, resultCallback);
					}
				}
				break;
		}
	}


	//
	// incoming data
	//
	private final void handleData(long pts, byte[] buf)
	{
		// Native metadata buffers are decoded as UTF-8 and handled like data events.
		WOWZLog.debug(TAG, "handleData len:" + buf.length + " pts:" + pts);
		// decode as UTF8
		try {
			String msg = new String(buf, "UTF8");
			handleData(pts, msg);
		} catch (UnsupportedEncodingException e) {
			WOWZLog.debug(TAG, "Exception: " + e);
		}
	}

	/**
	 * Parses the message into a map and gives it to the listener registered under its first key;
	 * unparsable JSON yields an empty map and takes the no-key branch.
	 */
	private final void handleData(long pts, String msg)
	{
		WOWZLog.debug(TAG, "handleData len:" + msg + " pts:" + pts);
		WOWZDataMap mData = this.jsonToData(msg);

		// msg should have a key so we only check that one
		String[] keys = mData.keys();
		if (keys.length == 0) {
			WOWZLog.debug(TAG, "handleData with no key");
		} else {
			// Only the first entry of keys() is used to choose the listener; any other keys are
			// passed along in the same map.
			String key = keys[0];
			WOWZLog.debug(TAG, "handleData key:" + key);

			WOWZDataEvent.EventListener listener = null;

			synchronized (this.mapNameToEventListener) {
				listener = this.mapNameToEventListener.get(key);
			}

			if (null == listener) {
				WOWZLog.debug(TAG, "mapNameToEventListener did not contain:" + key);
			} else {
				listener.onWZDataEvent(key, mData);
			}
		}
	}

	/**
	 * Completes a ping or server-module request by id: the callback is removed whether or not it
	 * is called, so a reply can only be delivered once.
	 */
	private final void handleResult(int id, String msg)
	{
		WOWZLog.debug(TAG, "SESSION_DATA_EVENT");
		WOWZDataEvent.ResultCallback resultCallback = null;
		synchronized (this.mapIdToResultCallback) {
			// Each id gets one reply, so its callback leaves the map as the reply arrives.
			resultCallback = this.mapIdToResultCallback.remove(id);
		}
		if (resultCallback == null) {
			WOWZLog.debug(TAG, "mapIdToResultCallback did not contain code:" + id);
		} else {
			WOWZDataMap mData = this.jsonToData(msg);
			// msg should have a key so we only check that one
			String[] keys = mData.keys();
			if (keys.length == 0) {
				WOWZLog.debug(TAG, "handleResult with no key");
			} else {
				String key = keys[0];
				WOWZLog.debug(TAG, "handleResult key:" + key);
				WOWZDataEvent.EventListener listener = null;
				synchronized (this.mapNameToEventListener) {
					listener = this.mapNameToEventListener.get(key);
				}

				// if the eventListener is still registered then we trigger the onWZDataEventResult
				if (listener != null) {
					// The callback runs only if a listener is registered under the reply's first
					// key; otherwise the reply is dropped, because its callback has already left
					// the map.
					resultCallback.onWZDataEventResult(mData, false);
				}
			}
		}
	}


	/**
	 * A positive return is the ping id; the reply arrives as onMessage code 200 with that id in
	 * state.
	 */
	final public void sendPingRequest(WOWZDataEvent.ResultCallback pingResultCallback)
	{
		WOWZLog.debug(TAG, "sendPingRequest");
		int code = Lib.sendPing(libKey);
		if (code <= 0) {
			WOWZLog.debug(TAG, "sendPing failed r:" + code);
		} else {
			synchronized (this.mapIdToResultCallback) {
				this.mapIdToResultCallback.put(code, pingResultCallback);
			}
		}
	}


	//
	// Callbacks
	//
	final void onBuffer(int type, long pts, byte[] buf)
	{
		// Runs on the native callback path; any exception from a handler or receiver is caught and
		// logged so it does not propagate into the Lib callback.
		try {
			switch (type) {
				case 0: // LIBWZ_TYPE_META
					this.handleData(pts, buf);
					break;
				case 1: // LIBWZ_TYPE_AUDIO
					this.handleAudio(pts, buf);
					break;
				case 2: // LIBWZ_TYPE_VIDEO
					this.handleVideo(pts, buf);
					break;
				case 3: // LIBWZ_TYPE_AUDIO_CONFIG
					this.handleAudioConfig(pts, buf);
					break;
				case 4: //LIBWZ_TYPE_VIDEO_CONFIG
					this.handleVideoConfig(pts, buf);
					break;
				default:
					WOWZLog.error("onBuffer not handled type:" + type);
					break;
			}
		} catch (Throwable e) {
			WOWZLog.error("Exception", e);
		}
	}

	// session message from the native library; failures and reconnect requests
	// are reported through clientState and sessionLastError
	void onMessage(int code, int state, String msg)
	{
		WOWZLog.debug(TAG, "onMessage" + " msg:" + code + " code" + state + " value:" + msg);

		// The same catch covers receiver calls such as the seek callbacks, so a failing receiver
		// only produces a log entry.
		try {
			switch (code) {
				case 9: // LIBWZ_SESSION_START
					WOWZLog.debug(TAG, "SESSION_START");
					this.sessionActive = true;
					break;
				case 20: // LIBWZ_SESSION_PUBLISHED
					WOWZLog.debug(TAG, "SESSION_PUBLISHED");
					this.sessionActive = true;
					this.streamState = STREAMSTATE_PUBLISH;
					break;
				case 21: // LIBWZ_SESSION_UNPUBLISHED
					WOWZLog.debug(TAG, "SESSION_UNPUBLISHED");
					this.sessionActive = false;
					this.streamState = STREAMSTATE_UNPUBLISH;
					break;
				case -101: // LIBWZ_ERR_SESSION_PUBLISH_DENIED
					WOWZLog.debug(TAG, "SESSION_ERR_PUBLISH_DENIED");
					this.sessionLastError = 67;
					this.clientState = WOWZClient2.RESULT_FAILURE;
					this.streamState = STREAMSTATE_PUBLISH_DENIED;
					break;
				case 10: // LIBWZ_SESSION_PLAY
					WOWZLog.debug(TAG, "SESSION_PLAY");
					this.sessionActive = true;
					this.streamState = STREAMSTATE_PLAY;
					break;
				case -100: // LIBWZ_ERR_SESSION_REJECTED
					WOWZLog.debug(TAG, "SESSION_ERR_REJECTED");
					this.sessionLastError = 3;
					this.clientState = WOWZClient2.RESULT_FAILURE;
					break;
				case 11: // LIBWZ_SESSION_PLAY_STOP
					WOWZLog.debug(TAG, "SESSION_PLAY_STOP");
					this.sessionActive = false;
					this.streamState = STREAMSTATE_PLAYSTOP;
					break;
				// Unlike the error codes, a play failure records an error but leaves clientState
				// untouched, so playerLoop keeps returning the previous state.
				case 12: // LIBWZ_SESSION_PLAY_FAILED
					WOWZLog.debug(TAG, "SESSION_PLAY_FAILED");
					this.sessionActive = false;
					this.sessionLastError = 3;
					break;
				// Stores only flat scalar values from the metadata JSON; nested objects and arrays
				// are logged and skipped, unlike jsonToData, which recurses.
				case 15: // LIBWZ_SESSION_PLAY_META_DATA
					WOWZLog.debug(TAG, "SESSION_PLAY_META_DATA");
					try {
						WOWZDataMap mData = new WOWZDataMap();
						JSONObject jObj = new JSONObject(msg);
						Iterator<String> jIt = jObj.keys();
						while (jIt.hasNext()) {
							String key = jIt.next();
							Object value = jObj.get(key);
							if (value instanceof String) {
								mData.put(key, (String)value);
							} else if (value instanceof Boolean) {
								mData.put(key, ((Boolean)value).booleanValue());
							} else if (value instanceof Integer) {
								mData.put(key, ((Integer)value).intValue());
							} else if (value instanceof Double) {
								mData.put(key, ((Double)value).doubleValue());
							} else {
								WOWZLog.debug(TAG, "not handled key:" + key + " = " + value);
							}
						}
						this.sessionMeta = mData;
					} catch (JSONException e) {
						WOWZLog.error(TAG, "Exception", e);
					}
					break;
				case -107: // LIBWZ_ERR_SESSION_PLAY
					WOWZLog.debug(TAG, "SESSION_ERR_PLAY");
					this.sessionLastError = 66;
					this.clientState = WOWZClient2.RESULT_FAILURE;
					break;
				case -106: // LIBWZ_ERR_SESSION_PUBLISH
					WOWZLog.debug(TAG, "SESSION_ERR_PUBLISH");
					this.sessionLastError = 67;
					this.clientState = WOWZClient2.RESULT_FAILURE;
					break;
				case -104: // LIBWZ_ERR_SESSION_AUTH_PWD
					WOWZLog.debug(TAG, "SESSION_ERR_AUTH_PWD");
					this.sessionLastError = 57;
					this.clientState = WOWZClient2.RESULT_NEED_RECONNECT;
					break;
				case -103: // LIBWZ_ERR_SESSION_AUTH_USER
					WOWZLog.debug(TAG, "SESSION_ERR_AUTH_USER");
					this.sessionLastError = 57;
					this.clientState = WOWZClient2.RESULT_NEED_RECONNECT;
					break;
				case -102: // LIBWZ_ERR_SESSION_STREAM_FAILED
					WOWZLog.debug(TAG, "SESSION_ERR_STREAM_FAILED");
					this.sessionLastError = 3;
					this.clientState = WOWZClient2.RESULT_FAILURE;
					break;
				case -105:
					WOWZLog.debug(TAG, "SESSION_ERR_AUTH_CHALLENGE");
					this.sessionLastError = 50;
					this.clientState = WOWZClient2.RESULT_NEED_RECONNECT;
					break;
				case -201: // LIBWZ_ERR_SESSION_START_TIMEOUT
					WOWZLog.debug(TAG, "SESSION_ERR_START_TIMEOUT");
					this.clientState = WOWZClient2.RESULT_FAILURE;
					break;
				case -202: // LIBWZ_ERR_SESSION_SEND_TIMEOUT
					WOWZLog.debug(TAG, "SESSION_ERR_SEND_TIMEOUT");
					this.sessionLastError = 49;
					this.clientState = WOWZClient2.RESULT_NEED_RECONNECT;
					break;
				case 100: // LIBWZ_SESSION_VIDEO_SEEK_START
					WOWZLog.debug(TAG, "SESSION_VIDEO_SEEK_START");
					this.videoCallback.onEnhancedSeekStart();
					break;
				case 101: // LIBWZ_SESSION_VIDEO_SEEK_STOP
					WOWZLog.debug(TAG, "SESSION_VIDEO_SEEK_STOP");
					this.videoCallback.onEnhancedSeekEnd();
					break;
				case 1: // LIBWZ_SESSION_CONNECTED
					WOWZLog.debug(TAG, "SESSION_CONNECTED");
					connected = true;
					break;
				case 2: // LIBWZ_SESSION_DISCONNECTED
					WOWZLog.debug(TAG, "SESSION_DISCONNECTED");
					connected = false;
					sessionActive = false;
					break;
				// For pings and server-module replies, state carries the request id that was
				// registered in mapIdToResultCallback.
				case 200: // LIBWZ_SESSION_PING
					WOWZLog.debug(TAG, "SESSION_PING");
					this.handleResult(state, msg);
					break;
				// Data events from the session have no timestamp, so 0 is passed as pts.
				case 202: // LIBWZ_SESSION_DATA_EVENT
					WOWZLog.debug(TAG, "SESSION_DATA_EVENT");
					this.handleData(0, msg);
					break;
				// A redirect is handled like a recoverable error: playerLoop reopens the session
				// from the current config.
				case 3: // LIBWZ_SESSION_REDIRECT
					WOWZLog.debug(TAG, "SESSION_REDIRECT");
					this.clientState = WOWZClient2.RESULT_NEED_RECONNECT;
					break;
				case 201: // LIBWZ_SESSION_SERVER_MODULE
					WOWZLog.debug(TAG, "SESSION_SERVER_MODULE");
					this.handleResult(state, msg);
					break;
				default:
					WOWZLog.debug(TAG, "UNKNOWN_MESSAGE)");
					this.sessionLastError = 59;
					break;
			}
		} catch (Throwable  e) {
			WOWZLog.error("Exception", e);
		}
	}

	/**
	 * Recursively converts a data map into a JSONObject. Lists are converted one level deep: map
	 * items recurse, but a list inside a list falls to the default case and is only logged.
	 * Returns null on a JSONException.
	 */
	JSONObject dataToJson(WOWZDataMap data)
	{
		JSONObject jObj;

		try {
			jObj = new JSONObject();

			Set<String> keys = data.keySet();
			Iterator<String> iter = keys.iterator();
			String key;
			while (iter.hasNext()) {
				key = iter.next();

				WOWZData d = data.get(key);
				// Each case casts to WOWZDataItem, WOWZDataMap or WOWZDataList based on the
				// reported data type; an unknown type is logged and its key left out.
				switch (d.getDataType()) {
					case INTEGER:
						jObj.put(key, ((WOWZDataItem)d).intValue());
						break;
					case LONG:
						jObj.put(key, ((WOWZDataItem)d).longValue());
						break;
					case SHORT:
						jObj.put(key, ((WOWZDataItem)d).shortValue());
						break;
					case BOOLEAN:
						jObj.put(key, ((WOWZDataItem)d).booleanValue());
						break;
					case DOUBLE:
						jObj.put(key, ((WOWZDataItem)d).doubleValue());
						break;
					case FLOAT:
						jObj.put(key, ((WOWZDataItem)d).floatValue());
						break;
					case STRING:
						jObj.put(key, ((WOWZDataItem)d).stringValue());
						break;

					// dates are sent as their string form
					case DATE:
						jObj.put(key, ((WOWZDataItem)d).dateValue().toString());
						break;

					case DATA_MAP:
						jObj.put(key, this.dataToJson( (WOWZDataMap)d)  );
						break;

					case DATA_LIST:
						JSONArray json = new JSONArray();
						WOWZDataList jData = (WOWZDataList)d;
						WOWZData item;
						// Items keep their list order in the JSONArray; skipped items are left
						// out, so later items shift down rather than leaving gaps.
						for (int i=0; i<jData.size(); i++) {
							item = jData.get(i);
							switch (item.getDataType()) {
								case INTEGER:
									json.put(((WOWZDataItem)item).intValue());
									break;
								case LONG:
									json.put(((WOWZDataItem)item).longValue());
									break;
								case SHORT:
									json.put(((WOWZDataItem)item).shortValue());
									break;
								case BOOLEAN:
									json.put(((WOWZDataItem)item).booleanValue());
									break;
								case DOUBLE:
									json.put(((WOWZDataItem)item).doubleValue());
									break;
								case FLOAT:
									json.put(((WOWZDataItem)item).floatValue());
									break;
								case STRING:
									json.put(((WOWZDataItem)item).stringValue());
									break;
								// dates are sent as their string form
								case DATE:
									json.put( ((WOWZDataItem)item).dateValue().toString());
									break;
								case DATA_MAP:
									json.put( this.dataToJson( (WOWZDataMap)item ) );
									break;
								default:
									WOWZLog.debug(TAG, "not handled list type:" + item);
									break;
							}
						}
						jObj.put(key, json);
						break;

					default:
						WOWZLog.debug(TAG, "not handled type:" + d);
						break;
				}
			}
		} catch (JSONException e) {
			WOWZLog.debug(TAG, "Exception:" + e);
			// A null result tells sendFunctionCallRequest to send nothing.
			jObj = null;
		}
		return jObj;
	}

	/**
	 * Unparsable text yields an empty map instead of null, so callers can always call keys() on
	 * the result.
	 */
	WOWZDataMap jsonToData(String msg)
	{
		WOWZDataMap map;
		try {
			JSONObject jObj = new JSONObject(msg);
			map = this.jsonToData(jObj);
		} catch (JSONException e) {
			WOWZLog.debug(TAG,"Exception:" + e);
			map = new WOWZDataMap();
		}
		return map;
	}

	/**
	 * Recursively converts a JSONObject into a data map. Nested objects recurse; arrays keep only
	 * string, boolean, int and double items; any other value is logged and skipped.
	 */
	WOWZDataMap jsonToData(JSONObject jObj)
	{
		WOWZDataMap map = new WOWZDataMap();

		try {
			Iterator<String> jIt = jObj.keys();
			while (jIt.hasNext()) {
				String key = jIt.next();

				// Numbers too large for int, which org.json returns as Long, match none of these
				// branches and end in the final log-and-skip branch.
				Object o = jObj.get(key);
				if (o instanceof String) {
					map.put(key, (String)o);
				} else if (o instanceof Boolean) {
					map.put(key, ((Boolean)o).booleanValue());
				} else if (o instanceof Integer) {
					map.put(key, ((Integer)o).intValue());
				} else if (o instanceof Double) {
					map.put(key, ((Double)o).doubleValue());
				} else if (o instanceof JSONObject) {
					map.put(key, this.jsonToData( (JSONObject)o ));
				} else if (o instanceof JSONArray) {
					JSONArray jl = (JSONArray)o;
					WOWZDataList lList = new WOWZDataList();
					// Array items of other types, including nested objects or arrays, are skipped
					// silently.
					for (int i=0; i<jl.length(); i++) {
						Object item = jl.get(i);
						if (item instanceof String) {
							lList.add((String)item);
						} else if (item instanceof Boolean) {
							lList.add(((Boolean)item).booleanValue());
						} else if (item instanceof Integer) {
							lList.add(((Integer)item).intValue());
						} else if (item instanceof Double) {
							lList.add(((Double)item).doubleValue());
						}
					}
					map.put(key, lList);
				} else {
					WOWZLog.debug(TAG, "not handled key:" + key + " = " + o);
				}
			}
		} catch (JSONException e) {
			WOWZLog.debug(TAG, "Exception:" + e);
		}
		return map;
	}


    //
    // classes
    //
    final static class LibWowza {

    	/**
    	 * Maps each native session key to its client; it is shared between callers and the native
    	 * callback thread, so every access synchronizes on it.
    	 */
    	private HashMap<String,WOWZClient2> map = new HashMap<String,WOWZClient2>();
    	/**
    	 * Shared by publisher and player keys and raised even when the native create fails, so
    	 * numbers are never reused within a process.
    	 */
    	int sessionIdx = 0;
    	int logLevel = 0;

    	/**
    	 * Installing the callback in the constructor replaces any earlier Lib.callback; the single
    	 * static instance below makes this happen once per class load.
    	 */
    	LibWowza() {
    		Lib.callback = new Lib.Callback() {

    			@Override
    			public final void onMessage(String sessionKey, int code, int state, String value) {
    				WOWZClient2 client;
    				synchronized (map) {
    					client = map.get(sessionKey);
    				}
    				// Messages for a key that was destroyed or never registered are dropped here.
    				if (client == null) {
    					WOWZLog.debug("map does not contain key:" + sessionKey);
						return;
					}

					client.onMessage(code, state, value);

				}

				@Override
				public final void onBuffer(String sessionKey, int type, long pts, byte[] buffer) {
					WOWZClient2 client;
					synchronized (map) {
						client = map.get(sessionKey);
					}
					if (client == null) {
						WOWZLog.debug("map does not contain key:" + sessionKey);
						return;
					}
					client.onBuffer(type, pts, buffer);
				}
			};
		}

		/**
		 * Returns the new session key, or null if the key is already taken or the native create
		 * fails. Keys look like pub-000 for a first publisher, then pla-001 for a following
		 * player.
		 */
		final String create(boolean doPublish, String userAgent, String streamName, WOWZClient2 sess) {
    		String r = null;
    		// reserve the key first, register the session once the native side accepted it
    		synchronized (map) {
				// libKey
    			r = String.format("%s-%03d", (doPublish ? "pub" : "pla"), sessionIdx++);
    			// The counter only grows, so this guard fires only if a generated key collides
    			// with one still registered.
    			if (map.containsKey(r)) {
    				WOWZLog.error(String.format("map already contains key:%s, should never happen!", r));
    				return null;
				}
			}

			// Called outside the lock; any callback for this key before the put below finds no
			// client and is dropped.
			boolean ret = Lib.create(r, doPublish, userAgent, streamName);
    		if (!ret) {
				WOWZLog.error(String.format("Lib.create failed, could happen if max session count of 16 active?", r));
				r = null;
			} else {
				// The client is registered only after the native side accepted the key, so a
				// failed create leaves nothing in the map.
				synchronized (map) {
					map.put(r, sess);
				}
			}

			return r;
		}

		/**
		 * A null or unknown key returns without touching the native side, which makes repeated or
		 * first-time calls harmless.
		 */
		void destroy(String sessionKey) {
    		synchronized (this.map) {
    			if (!this.map.containsKey(sessionKey)) {
    				return;
				}

				// Removed under the lock before the native destroy, so callbacks racing with
				// teardown no longer reach the client.
				this.map.remove(sessionKey);
			}
			Lib.destroy(sessionKey);
		}

		/**
		 * Maps level 1, level 2 or any other value onto native log settings and a console port.
		 */
		final void setLogLevel(int logLevel)
		{
			// Acts only on a change; since the field starts at 0, a first call with 0 leaves the
			// native settings untouched.
			if (logLevel != this.logLevel) {
				this.logLevel = logLevel;
				switch(this.logLevel) {
					case 1:
						Lib.setLogLevel(1);
						Lib.setConsolePort(0);
						break;
					case 2:
						Lib.setLogLevel(99);
						Lib.setConsolePort(5150);
						break;
					default:
						Lib.setLogLevel(0);
						Lib.setConsolePort(0);
						break;
				}
			}
		}
	}

	/**
	 * Created during class initialization, so the native callback is installed before any client
	 * can open a session.
	 */
	static LibWowza libWowza = new LibWowza();

}

/*
 * Tracks one player's overall state by merging separate status reports from its audio and video
 * decoders into one stored WOWZStatus code, and tells a registered WOWZPlayerStatusCallback about
 * the changes it accepts. The decoder callbacks installed by
 * setVideoAndAudioDecoderStatusCallbacks feed syncPlayerState. That method compares each report
 * with the stored state and with each track's last state under a lock, chooses whether to fire a
 * callback, then stores the result. PlayerState and the internal integer codes are converted in
 * both directions, so the enum is read back from the integer on each query.
 */
package com.lanteza.gocoder.sdk.support.player;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.api.logging.WOWZLog;
import com.lanteza.gocoder.sdk.api.player.WOWZPlayerView;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatus;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatus.PlayerState;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatusCallback;
import com.lanteza.gocoder.sdk.support.status.WOWZStatus;
import com.lanteza.gocoder.sdk.support.status.WOWZStatusCallback;
import com.lanteza.gocoder.sdk.support.wse.StreamPlayer;

public class PlayerStateMachine {

	private static String TAG = PlayerStateMachine.class.toString();

	private boolean hasVideo = false;
	private boolean hasAudio = false;
	private boolean isHLS = false;
	private WOWZStatus playerStatusRM = new WOWZStatus(WOWZStatus.UNKNOWN);
	/**
	 * Static, so syncPlayerState calls from every instance run one at a time, not just calls on
	 * the same machine.
	 */
	private static Object statusLock = new Object();
	private WOWZPlayerStatus playerStatus = new WOWZPlayerStatus(WOWZPlayerStatus.PlayerState.IDLE);

	private PlayerState currentVideoState = PlayerState.IDLE;
	private PlayerState currentAudioState = PlayerState.IDLE;
	/**
	 * The default listener ignores everything, so transitions are only seen after setCallback
	 * replaces it.
	 */
	private WOWZPlayerStatusCallback callback = new WOWZPlayerStatusCallback() {
		@Override
		public void onWZStatus(WOWZPlayerStatus wowzPlayerStatus) {

		}

		@Override
		public void onWZError(WOWZPlayerStatus wowzPlayerStatus) {

		}
	};

	/**
	 * Any state not matched here falls back to IDLE.
	 */
	private int getWOWZStateFromPlayerState(PlayerState decoderState) {
		switch (decoderState) {
			case IDLE:
				return WOWZStatus.IDLE;
			case CONNECTING:
				return WOWZStatus.STARTING;
			case PLAYING:
				return WOWZStatus.RUNNING;
			case STOPPING:
				return WOWZStatus.STOPPING;
			case BUFFERING:
				return WOWZStatus.BUFFERING;
		}
		return WOWZStatus.IDLE;
	}

	/**
	 * UNKNOWN, IDLE and ERROR all read as IDLE, and PAUSED reads as BUFFERING; an unknown code is
	 * logged and also yields IDLE.
	 */
	private PlayerState getPlayerStateFromInternalWOWZState(int wowzState) {
		PlayerState state = PlayerState.IDLE;
		switch (wowzState) {
			case WOWZStatus.UNKNOWN:
				state = PlayerState.IDLE;
				break;
			case WOWZStatus.IDLE:
				state = PlayerState.IDLE;
				break;
			case WOWZStatus.ERROR:
				state = PlayerState.IDLE;
				break;
			case WOWZStatus.RUNNING:
				state = PlayerState.PLAYING;
				break;
			case WOWZStatus.STOPPING:
				state = PlayerState.STOPPING;
				break;
			case WOWZStatus.BUFFERING:
				state = PlayerState.BUFFERING;
				break;
			case WOWZStatus.PAUSED:
				state = PlayerState.BUFFERING;
				break;
			case WOWZStatus.STARTING:
				state = PlayerState.CONNECTING;
				break;
			default:
				WOWZLog.error("PProblem with the state :: " + new WOWZStatus(wowzState).toString());
				break;
		}
		return state;
	}

	public void setStatus(WOWZStatus status) {
		playerStatusRM.set(status);
	}

	public void setState(PlayerState state) {
		playerStatusRM.setState(getWOWZStateFromPlayerState(state));
	}

	public PlayerState getState() {
		return getPlayerStateFromInternalWOWZState(playerStatusRM.getState());
	}

	public WOWZStatus getWOWZStatus() {
		return playerStatusRM;
	}

	public void setHasAudio(boolean hasAudio) {
		this.hasAudio = hasAudio;
	}

	public void setHasVideo(boolean hasVideo) {
		this.hasVideo = hasVideo;
	}

	public boolean isIdle() {
		return getState() == PlayerState.IDLE;
	}

	public boolean isPlaying() {
		return getState() == PlayerState.PLAYING;
	}

	public boolean isConnecting() {
		return getState() == PlayerState.CONNECTING;
	}

	public boolean isBuffering() {
		return getState() == PlayerState.BUFFERING;
	}

	public boolean isStopping() {
		return getState() == PlayerState.STOPPING;
	}

	public void setError(String error) {
		playerStatusRM.setError(new WOWZError(error));
	}

	public void setError(WOWZError error) {
		playerStatusRM.setError(error);
	}

	public WOWZError getError() {
		return playerStatusRM.getLastError();
	}

	/**
	 * Built fresh from the current state on each call, so it carries no error.
	 */
	public WOWZPlayerStatus getStatus() {
		return new WOWZPlayerStatus(getState());
	}

	/**
	 * Passing true forces both track flags on, so syncPlayerState treats the stream as having
	 * audio and video; false leaves the flags unchanged.
	 */
	public void setIsHLS(boolean isHLS) {
		if (isHLS) {
			this.hasAudio = true;
			this.hasVideo = true;
		}
		this.isHLS = isHLS;
	}

	public void setCallback(WOWZPlayerStatusCallback callback) {
		this.callback = callback;
	}

	public void setVideoAndAudioDecoderStatusCallbacks(final MediaCodecAudioDecoder audioDecoder, final MediaCodecVideoDecoder videoDecoder, final WOWZPlayerView playerView, final StreamPlayer streamPlayer) {
		// On a decoder error, either track's handler reports the state, stops any running decoder,
		// records a codec error, and stops the view and the stream player.
		audioDecoder.setPlayerStatusCallback(new WOWZStatusCallback() {
			@Override
			public void onWZStatus(WOWZStatus wowzStatus) {
				syncPlayerState(wowzStatus.getState(), true);
			}
			@Override
			public void onWZError(WOWZStatus wowzStatus) {
				syncPlayerState(wowzStatus.getState(), true);
				if (videoDecoder != null && videoDecoder.getDecoderStatus().isRunning()) {
					videoDecoder.stopDecoder();
				}
				if (audioDecoder != null && audioDecoder.getDecoderStatus().isRunning()) {
					audioDecoder.stopDecoder();
				}
				PlayerStateMachine.this.setError(new WOWZError("Unable to initiate codec. Please try again."));
				playerView.stop();
				streamPlayer.stopPlaying();
			}
		});

		videoDecoder.setPlayerStatusCallback(new WOWZStatusCallback(){
			@Override
			public void onWZStatus(WOWZStatus wowzStatus) {
				syncPlayerState(wowzStatus.getState(), false);
			}
			@Override
			public void onWZError(WOWZStatus wowzStatus) {
				syncPlayerState(wowzStatus.getState(), false);
				if (videoDecoder != null && videoDecoder.getDecoderStatus().isRunning()) {
					videoDecoder.stopDecoder();
				}
				if (audioDecoder != null && audioDecoder.getDecoderStatus().isRunning()) {
					audioDecoder.stopDecoder();
				}
				PlayerStateMachine.this.setError(new WOWZError("Unable to initiate codec. Please try again."));
				playerView.stop();
				streamPlayer.stopPlaying();
			}
		});
	}

	public void syncPlayerState(PlayerState state, boolean currentStateIsForAudio) {
		int wowzState = getWOWZStateFromPlayerState(state);
		syncPlayerState(wowzState, currentStateIsForAudio);
	}

	/**
	 * Applies one state to both tracks, audio first and then video.
	 */
	public void syncPlayerState(PlayerState state) {
		int wowzState = getWOWZStateFromPlayerState(state);
		syncPlayerState(wowzState, true);
		syncPlayerState(wowzState, false);
	}

	public void syncPlayerState(int state) {
		syncPlayerState(state, true);
		syncPlayerState(state, false);
	}

	/**
	 * Exceptions are caught and logged here, so callers never see a failed sync.
	 */
	public void syncPlayerState(int state, boolean currentStateIsForAudio) {

		try {

			PlayerState newState = getPlayerStateFromInternalWOWZState(state);
			// Snapshots of each track's previous state, which the BUFFERING and PLAYING rules
			// compare against.
			PlayerState lastVideoState = currentVideoState;
			PlayerState lastAudioState = currentAudioState;
			if (currentStateIsForAudio)
				currentAudioState = lastAudioState;
			else
				currentVideoState = lastVideoState;

			// The stricter two-track rules below apply only when both flags are set.
			boolean hasVideoAndAudio = (hasAudio && hasVideo) ? true : false;
			synchronized (statusLock) {

				switch (newState) {
					// Stopping takes two reports: an IDLE report on a running player first moves
					// it to STOPPING, and a later IDLE completes the move. For example, PLAYING
					// then a video IDLE gives a STOPPING callback; the next video IDLE gives IDLE.
					case IDLE:
						if (isStopping() || isIdle()) {
							if (hasVideoAndAudio) {
								// With both tracks, only the video report finishes the move to
								// IDLE; an audio IDLE is ignored.
								if (!currentStateIsForAudio) {
									if (!isIdle()) {
										// A raw ERROR code makes the IDLE callback carry the last
										// recorded error.
										if (state == WOWZStatus.ERROR)
											doCallback(PlayerState.IDLE, getError());
										else
											doCallback(PlayerState.IDLE);
										setState(PlayerState.IDLE);
									}
								}
							} else {
								if (!isIdle()) {
									if (state == WOWZStatus.ERROR)
										doCallback(PlayerState.IDLE, getError());
									else
										doCallback(PlayerState.IDLE);
									setState(PlayerState.IDLE);
								}
							}
						} else {
							newState = PlayerState.STOPPING;
							doCallback(PlayerState.STOPPING);
							setState(newState);
						}
						// Returns before the track bookkeeping at the end, so IDLE reports never
						// update currentAudioState or currentVideoState.
						return;
					case BUFFERING:
						if (!isStopping()) {
							// With both tracks, audio buffering is reported only while video was
							// idle, and video buffering only while video was connecting or playing
							// or audio was playing. In every case the state is still stored below.
							if (hasVideoAndAudio) {
								if (currentStateIsForAudio && lastVideoState == PlayerState.IDLE) {
									doCallback(PlayerState.BUFFERING);
								} else if (!currentStateIsForAudio && (lastVideoState == PlayerState.CONNECTING || lastVideoState == PlayerState.PLAYING)) {
									doCallback(PlayerState.BUFFERING);
								} else if (lastAudioState == PlayerState.PLAYING && !currentStateIsForAudio) {
									doCallback(PlayerState.BUFFERING);
								}
							} else {
								if (!isBuffering()) {
									doCallback(PlayerState.BUFFERING);
								}
							}
						} else return;
						break;
					case CONNECTING:
						// CONNECTING is only announced from idle, but it is stored either way.
						if(isIdle())
							doCallback(PlayerState.CONNECTING);
						break;
					case PLAYING:
						// An audio PLAYING is announced unless video was already playing; a video
						// PLAYING is announced only if neither track was playing.
						if (isStopping() || isPlaying()) {
							return;
						} else {
							if (currentStateIsForAudio && lastVideoState != PlayerState.PLAYING) {
								doCallback(PlayerState.PLAYING);
							} else if (!currentStateIsForAudio && lastVideoState != PlayerState.PLAYING && lastAudioState  != PlayerState.PLAYING) {
								doCallback(PlayerState.PLAYING);
							}
						}
						break;
					case STOPPING:
						// Ignored while already stopping or idle, so a stop is never announced
						// twice.
						if (isStopping() || isIdle()) {
							return;
						} else {
							doCallback(PlayerState.STOPPING);
						}
						break;
				}
				// Reached by every case except those that returned early, including cases where no
				// callback fired.
				setState(newState);
				if (currentStateIsForAudio) {
					currentAudioState = newState;
				} else {
					currentVideoState = newState;
				}
			} // end sync
		} catch (Exception ex) {
			WOWZLog.error("WOWZPlayerStatusCallback :: [error in sync] " + ex.getMessage());
		}
	}

	private void doCallback(PlayerState playerState, WOWZError error) {
		try {
			// Runs before setState in syncPlayerState, so this log shows the stored state as the
			// "from" side. A listener exception is logged and swallowed here.
			WOWZLog.debug("PlayerStateMachine Change from " + getPlayerStateFromInternalWOWZState(playerStatusRM.getState()).name() + " => " + playerState.name());
			callback.onWZStatus(new WOWZPlayerStatus(playerState, error));
		} catch (Exception ex) {
			WOWZLog.error("WOWZPlayerStatusCallback :: [error in doCallback] " + ex.getMessage());
		}
	}

	private void doCallback(PlayerState playerState) {
		try {
			WOWZLog.debug("PlayerStateMachine Change from " + getPlayerStateFromInternalWOWZState(playerStatusRM.getState()).name() + " => " + playerState.name());
			callback.onWZStatus(new WOWZPlayerStatus(playerState));
		} catch (Exception ex) {
			WOWZLog.error("WOWZPlayerStatusCallback :: [error in doCallback] " + ex.getMessage());
		}
	}
}

/*
 * Base of the camera screen that runs a live broadcast: it holds the views, sets up the streaming
 * SDK and camera preview, and turns taps into scoreboard edits, camera settings and server calls.
 * Going live runs through the countdown and then GoLiveTask, which reports to the server and
 * starts the broadcast on success; EndBroadcastTask disconnects, ends the broadcast and reopens
 * the livestream picker. Scoreboard and livestream state live in the shared AppConfig.LIVE_SOURCE,
 * and highlight timing in the static fields of Highlight, fed by a frame listener. The preview
 * follows the activity's resume and pause.
 */
package com.zaltaren.Broadcaster.controllers;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanteza.gocoder.sdk.api.WowzaGoCoder;
import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcast;
import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcastConfig;
import com.lanteza.gocoder.sdk.api.devices.WOWZCamera;
import com.lanteza.gocoder.sdk.api.devices.WOWZCameraView;
import com.lanteza.gocoder.sdk.api.monitor.WOWZStreamingStat;
import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatusCallback;
import com.zaltaren.Broadcaster.LoginActivity;
import com.zaltaren.Broadcaster.R;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.config.Highlight;
import com.zaltaren.Broadcaster.config.KeyValueDB;
import com.zaltaren.Broadcaster.config.PermissionManager;
import com.zaltaren.Broadcaster.models.LiveSource;
import com.zaltaren.Broadcaster.models.Livestream;
import com.zaltaren.Broadcaster.models.Scoreboard;
import com.zaltaren.Broadcaster.probenode.ProbeNode;
import com.zaltaren.Broadcaster.ui.CameraUIButton;
import com.zaltaren.Broadcaster.ui.ControlsIcon;
import com.zaltaren.Broadcaster.ui.CustomCounter;
import com.zaltaren.Broadcaster.ui.HighlightButton;
import com.zaltaren.Broadcaster.ui.StatusLight;
import com.zaltaren.Broadcaster.ui.VerticalSeekBar;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera screen's fields and the handlers of its controls. CameraActivity looks the views up
 * in onCreate; the handlers are wired in onPostCreate, once the views exist.
 */
public abstract class CameraActivityBase extends AppCompatActivity implements WOWZBroadcastStatusCallback {

    private static final String TAG = CameraActivityBase.class.getSimpleName();

    // UI components
    protected RelativeLayout mMainView, mCountdownContainer, mBottomBarContainer, mTopBarContainer, mWarningContainer,
            mScoreboardDisplay, mScoreboardControls, mControlsBar, mTargetExposureView, mZoomSliderContainer,
            mHomeScorePanel, mAwayScorePanel;
    protected TextView mPlaychannelLabel, mStreamTitleLabel, mLiveCountdownCounterView, mWarningText, mHomeTeamLabel,
            mAwayTeamLabel, mHomeTeamScore, mAwayTeamScore, mPeriodLabel, mClockLabelView, mStatusLabel, mRecordingLabel,
            mHomeTeamLabel2, mHomeTeamScore2, mAwayTeamLabel2, mAwayTeamScore2;
    protected StatusLight mStreamStatusLight, mRecordStatusLight;
    protected CameraUIButton mBroadcastButton, mEndBroadcastButton, mIncreaseTimeButton, mTimeDisplayButton,
            mDecreaseTimeButton, mPeriodButton, mHomeTeamIncreaseScore, mHomeTeamDecreaseScore,
            mAwayTeamIncreaseScore, mAwayTeamDecreaseScore;
    protected Button mControlsButton, mSettingsButton;
    protected SegmentedGroup mFocusSwitcher, mExposureSwitcher;
    protected RadioButton mFocusAuto, mFocusManual, mExposureAuto, mExposureManual;
    protected VerticalSeekBar mZoomSlider;
    protected HighlightButton mHighlightTrigger;
    protected ControlsIcon mFocusIcon, mExposureIcon;
    protected TimeDisplayController mTimeDisplayController;
    protected PeriodController mPeriodController;
    protected SettingsSelectionView mSettingsSelectionPopup;
    protected LivestreamSelectionPopup mLivestreamSelectionPop;
    protected View mDimView;
    protected ProgressBar mActivityIndicator;
    protected CustomCounter mClockLabel, mLiveCountdownCounter, mTimeDisplay;

    protected boolean mShowingRotationWarning = false;
    protected boolean mShowingWarningBar = false;
    // The SDK's error while it doesn't run: the warning bar comes back to it
    private String mSdkError = null;

    // GoCoder SDK components
    protected WowzaGoCoder mGoCoder = null;
    /**
     * Looked up in onPostCreate; the camera controls ask it for its camera and skip when getCamera
     * returns null.
     */
    protected WOWZCameraView mWZCameraView;
    /**
     * One broadcast object for the activity's life: GoLiveTask starts it, and EndBroadcastTask,
     * onDestroy and userLogout end it, each only when its state allows.
     */
    protected WOWZBroadcast mWZBroadcast = new WOWZBroadcast();
    /**
     * Edited in place by applyStreamSettings; startBroadcast copies it, so a settings change made
     * while live applies from the next broadcast.
     */
    protected WOWZBroadcastConfig mWZBroadcastConfig = new WOWZBroadcastConfig();
    protected PermissionManager mPermissionManager;

    /**
     * Added to the camera view in onPostCreate and removed in onDestroy, apart from the
     * broadcast's own frame listener; it writes the static fields of Highlight that
     * triggerHighlight reads.
     */
    private final WOWZCameraView.VideoFrameListener mHighlightFrameListener = new WOWZCameraView.VideoFrameListener() {
        @Override
        public void onVideoFrame(long timecodeNanos, int size) {
            // The first frame after going live is the reference for the highlight timecodes
            if (Highlight.mFirstTC == null) {
                Highlight.mFirstTC = timecodeNanos;
                Highlight.mFirstFrameTS = System.currentTimeMillis();
            }
            // Updated on every frame, so a highlight carries the newest frame's timecode.
            Highlight.mLatestTC = timecodeNanos;
        }
    };

    /**
     * The permission manager is made here, before onPostCreate and the permission callbacks use
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissionManager = new PermissionManager(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Looked up first because the frame listener, applyStreamSettings and the preview calls
        // all use the camera view.
        mWZCameraView = findViewById(R.id.camera_preview);
        mWZCameraView.addVideoFrameListener(mHighlightFrameListener);

        mPlaychannelLabel.setText(AppConfig.API_ENDPOINT.getChannelName());
        mStreamStatusLight.statusLightOff();
        // Needs the views, which the subclass has looked up in onCreate by now.
        setupControls();

        // Asks for both permissions when either is missing; the answer comes to
        // onRequestPermissionsResult, which then starts the preview.
        if (!mPermissionManager.getCameraPermission() || !mPermissionManager.getAudioPermission()) {
            mPermissionManager.requestPermissions();
        }

        // The SDK only runs with a valid licence; without it the person sees the SDK's error
        mGoCoder = WowzaGoCoder.init(getApplicationContext(), AppConfig.LIVE_SOURCE.getmGoCoderLicenseKey());
        // A null handle marks the SDK as unavailable: the preview, the broadcast start and the
        // camera controls all check mGoCoder before use.
        if (mGoCoder == null) {
            mSdkError = WowzaGoCoder.getLastError().toString();
            showWarningBar(mSdkError);
        }
        // Runs even without the SDK so the config is ready; it also makes the camera view the
        // config's video source.
        applyStreamSettings();

        // With no connected livestream the picker opens and its callback refreshes the screen;
        // otherwise the title and countdown start at once.
        if (AppConfig.LIVE_SOURCE.getmLivestream() == null) {
            openLivestreamPicker();
        } else {
            updateLivestreamUI();
            // The scoreboard may have loaded before this screen existed, or closed with the last one
            if (AppConfig.LIVE_SOURCE.scoreboardEnabled()) {
                AppConfig.LIVE_SOURCE.loadScoreboard();
            }
        }

        new ProbeNode().start();

        KeyValueDB db = new KeyValueDB();
        // The onboarding screen shows once per popup version: the stored version is written before
        // the screen opens, so it shows again only after the version changes.
        if (!db.getValueByKey("onboarding_popup_version").equals(String.valueOf(OnboardingPopup.POPUP_VERSION))) {
            db.setValueByKey("onboarding_popup_version", String.valueOf(OnboardingPopup.POPUP_VERSION));
            startActivity(new Intent(this, OnboardingPopup.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A preview starts only with the SDK ready, camera permission given and no preview
        // running, so a resume never starts a second one.
        if (mGoCoder != null && mPermissionManager.getCameraPermission() && !mWZCameraView.isPreviewing()) {
            mWZCameraView.startPreview();
        }
        // Re-applies the enabled state of the SDK-dependent controls on every resume.
        syncUIControlState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the preview stops when the screen leaves the foreground; a live broadcast keeps
        // going and ends only in onDestroy, on end or on logout.
        if (mWZCameraView.isPreviewing()) {
            mWZCameraView.stopPreview();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener goes first so no frame updates Highlight during teardown; a broadcast still
        // running is then ended and the scoreboard connection closed.
        mWZCameraView.removeVideoFrameListener(mHighlightFrameListener);
        if (!mWZBroadcast.getStatus().isIdle()) {
            mWZBroadcast.endBroadcast();
        }
        closeScoreboard();
    }

    /**
     * A closed scoreboard listener can't be started again: the next livestream or screen loads
     * a new scoreboard.
     */
    private static void closeScoreboard() {
        // Clearing the field makes every scoreboard handler on this screen skip until a new
        // scoreboard loads.
        AppConfig.LIVE_SOURCE.closeSSEConnection();
        AppConfig.LIVE_SOURCE.scoreboard = null;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A change of orientation or width re-decides the button text and whether the scoreboard
        // controls show.
        syncUIControls(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty results cancel a second request made while one is open: the open one still answers
        if (permissions.length > 0) {
            mPermissionManager.permissionCallback(requestCode, permissions, grantResults);
        }
        // Permission can be granted after onResume has run, so the preview start is tried again
        // here under the same rule.
        if (mGoCoder != null && mPermissionManager.getCameraPermission() && !mWZCameraView.isPreviewing()) {
            mWZCameraView.startPreview();
        }
        syncUIControlState();
    }

    @Override
    public void onBackPressed() {
        // Back closes the settings popup first; with the livestream popup open, its onBackPressed
        // returning true passes back on to the activity, while false keeps it consumed.
        if (mSettingsSelectionPopup.isOpen()) {
            mSettingsSelectionPopup.closePopup();
        } else if (!mLivestreamSelectionPop.isOpen() || mLivestreamSelectionPop.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Attaches every tap and long-press handler; it needs the views, so onPostCreate calls it only
     * after they exist.
     */
    private void setupControls() {
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings popup gets the platform camera, or null when none is open, and runs
                // applyStreamSettings through its callback.
                WOWZCamera camera = mWZCameraView.getCamera();
                mSettingsSelectionPopup.openPopup(new Runnable() {
                    @Override
                    public void run() {
                        applyStreamSettings();
                    }
                }, camera != null ? camera.getPlatformDevice() : null);
            }
        });
        mControlsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControlsBar();
            }
        });
        mEndBroadcastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endLivestream();
            }
        });
        mBroadcastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going live by hand: the countdown is stopped first so its own finish doesn't
                // start a second go-live request.
                mLiveCountdownCounter.stop();
                endLiveCountdown();
            }
        });
        mHighlightTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                triggerHighlight();
            }
        });

        // Scoreboard controls; every change goes through the live source's scoreboard
        mHomeTeamIncreaseScore.setOnClickListener(scoreboardAction(new ScoreboardAction() {
            // Scores change by one point a tap, and the clock's start by a step of 1 in either
            // direction; scoreboardAction skips them all until a scoreboard is loaded.
            public void run(Scoreboard s) { s.modifyHomeScore(1); }
        }));
        mHomeTeamDecreaseScore.setOnClickListener(scoreboardAction(new ScoreboardAction() {
            public void run(Scoreboard s) { s.modifyHomeScore(-1); }
        }));
        mAwayTeamIncreaseScore.setOnClickListener(scoreboardAction(new ScoreboardAction() {
            public void run(Scoreboard s) { s.modifyAwayScore(1); }
        }));
        mAwayTeamDecreaseScore.setOnClickListener(scoreboardAction(new ScoreboardAction() {
            public void run(Scoreboard s) { s.modifyAwayScore(-1); }
        }));
        mIncreaseTimeButton.setOnClickListener(scoreboardAction(new ScoreboardAction() {
            public void run(Scoreboard s) { s.modifyTimerStart(1); }
        }));
        mDecreaseTimeButton.setOnClickListener(scoreboardAction(new ScoreboardAction() {
            public void run(Scoreboard s) { s.modifyTimerStart(-1); }
        }));
        mTimeDisplayButton.setOnClickListener(scoreboardAction(new ScoreboardAction() {
            // A tap toggles the timer: a running one pauses, a paused one starts.
            public void run(Scoreboard s) {
                if (s.isTimerRunning()) s.pauseTimer();
                else s.startTimer();
            }
        }));
        mTimeDisplayButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Splits the shown seconds for the edit popup, e.g. 125 gives 2 minutes and 5
                // seconds.
                long seconds = mTimeDisplay.getTS();
                mTimeDisplayController.openPopup((int) (seconds / 60), (int) (seconds % 60));
                return true;
            }
        });
        mPeriodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Period 1 is used when the label holds no number, e.g. while it is still empty.
                int period = 1;
                try {
                    period = Integer.parseInt(mPeriodLabel.getText().toString());
                } catch (NumberFormatException e) {
                    Log.v(TAG, "No period shown yet");
                }
                mPeriodController.openPopup(period);
            }
        });

        // Camera controls
        mFocusIcon.shouldFade(false);
        // Both icons stay shown instead of fading by themselves; the exposure handlers decide when
        // the exposure icon hides.
        mExposureIcon.shouldFade(false);
        mExposureAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Auto unlocks exposure and hides the icon after 750 ms; manual locks the camera's
                // current exposure and keeps the icon shown.
                setAutoExposureLock(false);
                mExposureIcon.hideWithDelay(750);
            }
        });
        mExposureManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAutoExposureLock(true);
                mExposureIcon.didMove();
            }
        });
    }

    /**
     * One scoreboard edit, applied by scoreboardAction to the live source's current scoreboard.
     */
    private interface ScoreboardAction {
        void run(Scoreboard scoreboard);
    }

    /**
     * The listener reads the scoreboard at tap time, so one loaded or replaced later is picked up;
     * with none loaded the tap does nothing and nothing is redrawn.
     */
    private View.OnClickListener scoreboardAction(final ScoreboardAction action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConfig.LIVE_SOURCE.scoreboard != null) {
                    action.run(AppConfig.LIVE_SOURCE.scoreboard);
                    showScoreboardChange();
                }
            }
        };
    }

    /**
     * Shows a local change at once; it reaches the server after the scoreboard's delay. Updating
     * with no new values redraws the scoreboard from what it holds.
     */
    private static void showScoreboardChange() {
        // Callers must have checked that a scoreboard is loaded; a JSON failure is only recorded
        // with Crashlytics and the change stays undrawn.
        try {
            AppConfig.LIVE_SOURCE.scoreboard.updateWithJSON(new JSONObject());
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Disables the controls that need the SDK (camera controls, highlight) while it isn't running.
     * Returns true when they are disabled.
     */
    protected boolean syncUIControlState() {
        // Only the SDK handle decides here; camera permission and broadcast state don't enable or
        // disable these controls.
        boolean disableControls = (mGoCoder == null);
        mControlsButton.setEnabled(!disableControls);
        mHighlightTrigger.setEnabled(!disableControls);
        return disableControls;
    }

    protected void syncUIControls(Configuration config) {
        // The highlight button shows its text in landscape only.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mHighlightTrigger.showButtonText();
        } else {
            mHighlightTrigger.hideButtonText();
        }
        // The same rule as ZaltarenBroadcasterApp.isPortrait: scoreboard controls in landscape only
        if (AppConfig.LIVE_SOURCE.scoreboardEnabled() && config.screenWidthDp >= 500) {
            showScoreboardControls();
        } else {
            hideScoreboardControls();
        }
        syncUIControlState();
    }

    public WOWZBroadcastConfig getBroadcastConfig() {
        return mWZBroadcastConfig;
    }

    public WOWZBroadcast getBroadcast() {
        return mWZBroadcast;
    }

    /**
     * Stream target from the live source and video from the chosen stream setting (the first
     * one until a setting has been saved).
     */
    private void applyStreamSettings() {
        // The target fields come straight from the live source and are set before the JSON work,
        // so they apply even when the video settings can't be read.
        LiveSource ls = AppConfig.LIVE_SOURCE;
        mWZBroadcastConfig.setHostAddress(ls.getmStreamHost());
        mWZBroadcastConfig.setApplicationName(ls.getmStreamAppName());
        mWZBroadcastConfig.setStreamName(ls.getmStreamName());
        mWZBroadcastConfig.setVideoBroadcaster(mWZCameraView);
        try {
            JSONObject settings = AppConfig.API_ENDPOINT.getmStreamSettings();
            // Example: when the saved key "hd" is not among the settings, the first listed setting
            // is used instead; with no settings at all no video value changes.
            String key = new KeyValueDB().getValueByKey("default_stream_setting");
            if (!settings.has(key) && settings.names() != null) {
                key = settings.names().getString(0);
            }
            if (settings.has(key)) {
                JSONObject setting = settings.getJSONObject(key);
                // Values are applied one by one, so a missing one stops at that point: with no
                // videoBitrate, the new frame size is kept but the old bit rate and frame rate
                // remain.
                mWZBroadcastConfig.setVideoFrameSize(setting.getInt("videoWidth"), setting.getInt("videoHeight"));
                mWZBroadcastConfig.setVideoBitRate(setting.getInt("videoBitrate"));
                mWZBroadcastConfig.setVideoFramerate(setting.getInt("videoFrameRate"));
            }
        } catch (Exception e) {
            // Any failure, a null settings object included, is recorded and the config keeps its
            // earlier video values.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    // -- Livestream --

    private void openLivestreamPicker() {
        // The popup's callback refreshes the screen from the live source, starting the countdown
        // when a livestream is set.
        mLivestreamSelectionPop.openPopup(new Runnable() {
            @Override
            public void run() {
                updateLivestreamUI();
            }
        });
    }

    /**
     * Title, scoreboard and countdown of the connected livestream.
     */
    private void updateLivestreamUI() {
        // Also runs with no livestream, as after EndBroadcastTask: the title clears and no
        // countdown starts.
        Livestream livestream = AppConfig.LIVE_SOURCE.getmLivestream();
        mStreamTitleLabel.setText(livestream != null ? livestream.getmTitle() : "");
        mScoreboardDisplay.setVisibility(AppConfig.LIVE_SOURCE.scoreboardEnabled() ? View.VISIBLE : View.GONE);
        syncUIControls(getResources().getConfiguration());
        // Recording light: "always" turns on at once, "on_live_start" stays idle until GoLiveTask
        // turns it on, and any other value turns it off.
        if ("always".equals(AppConfig.LIVE_SOURCE.getmRecording())) {
            toggleRecordStatusLightOn();
        } else if ("on_live_start".equals(AppConfig.LIVE_SOURCE.getmRecording())) {
            mRecordStatusLight.statusLightIdle();
        } else {
            toggleRecordStatusLightOff();
        }
        if (livestream != null) {
            startLiveCountdown(livestream);
        }
    }

    private void startLiveCountdown(Livestream livestream) {
        long secondsLeft = livestream.timeUntilLiveStart();
        // A start time already reached goes live at once, e.g. with 0 or -30 seconds left.
        if (secondsLeft <= 0) {
            endLiveCountdown();
            return;
        }
        mCountdownContainer.setVisibility(View.VISIBLE);
        mLiveCountdownCounter.updateTS(secondsLeft);
        // The finish callback reaches views through endLiveCountdown, so it is posted to the UI
        // thread whatever thread the counter calls it on.
        mLiveCountdownCounter.onFinish(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        endLiveCountdown();
                    }
                });
            }
        });
        mLiveCountdownCounter.startCounter();
    }

    /**
     * Each go-live path ends here: the countdown finishing, the broadcast button and a start time
     * already passed; the server call and the broadcast start happen in GoLiveTask.
     */
    private void endLiveCountdown() {
        mCountdownContainer.setVisibility(View.GONE);
        new GoLiveTask(this).execute();
    }

    /**
     * The counter stops first so a countdown still running can't go live after the end was asked
     * for.
     */
    private void endLivestream() {
        mLiveCountdownCounter.stop();
        mCountdownContainer.setVisibility(View.GONE);
        new EndBroadcastTask(this).execute();
    }

    /**
     * The payload is built on the tap so its timestamps are the tap's, then sent by
     * TriggerHighlightTask; any JSON failure is recorded and nothing is sent.
     */
    private void triggerHighlight() {
        try {
            JSONObject data = new JSONObject();
            data.put("ident", AppConfig.LIVE_SOURCE.getmIdent());
            // Before the first statistics sample nothing has been measured yet
            WOWZStreamingStat stats = mWZBroadcast.getBroadcastStatistics();
            data.put("frames_buffered", stats != null ? stats.videoFramesBuffered : 0);
            data.put("frames_dropped", stats != null ? stats.videoFramesDropped : 0);
            data.put("avg_frame_latency", stats != null ? stats.avgVideoFrameLatency : 0);
            // The frame timecode is sent only after a first frame has been seen, together with the
            // wall-clock time of that first frame.
            if (Highlight.mFirstTC != null && Highlight.mLatestTC != null) {
                data.put("highlight_tc", Highlight.getLastTCMillis());
                data.put("first_frame_ts", Highlight.mFirstFrameTS);
            }
            // The tap time in wall-clock milliseconds, sent in every case.
            data.put("highlight_ts", System.currentTimeMillis());
            new TriggerHighlightTask(data).execute();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Name/value pairs of the broadcast's latest statistics; empty when there are none.
     */
    public List<Pair<String, String>> getWZBroadcastStatistics() {
        // The names match the keys triggerHighlight sends with a highlight.
        WOWZStreamingStat stats = mWZBroadcast.getBroadcastStatistics();
        if (stats == null) {
            return Collections.emptyList();
        }
        List<Pair<String, String>> pairs = new ArrayList<>();
        pairs.add(new Pair<>("frames_buffered", String.valueOf(stats.videoFramesBuffered)));
        pairs.add(new Pair<>("frames_dropped", String.valueOf(stats.videoFramesDropped)));
        pairs.add(new Pair<>("avg_frame_latency", String.valueOf(stats.avgVideoFrameLatency)));
        return pairs;
    }

    /**
     * Order matters: the SSE connection and the broadcast end first, and the stored livestream is
     * cleared through the old live source before it is replaced and both stores are wiped; the
     * login screen then replaces this one.
     */
    public void userLogout() {
        AppConfig.LIVE_SOURCE.closeSSEConnection();
        if (!mWZBroadcast.getStatus().isIdle()) {
            mWZBroadcast.endBroadcast();
        }
        AppConfig.LIVE_SOURCE.clearLivestreamFromDB();
        AppConfig.LIVE_SOURCE = new LiveSource();
        AppConfig.LIVE_SOURCE.clearData();
        AppConfig.API_ENDPOINT.clearData();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    // -- Scoreboard --

    public void showScoreboardControls() {
        // Posted to the UI thread so callers on other threads can use it; the display and both
        // score panels show together with the controls.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mScoreboardDisplay.setVisibility(View.VISIBLE);
                mScoreboardControls.setVisibility(View.VISIBLE);
                mHomeScorePanel.setVisibility(View.VISIBLE);
                mAwayScorePanel.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideScoreboardControls() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hiding the controls keeps the scoreboard display itself while the scoreboard is
                // enabled.
                mScoreboardDisplay.setVisibility(AppConfig.LIVE_SOURCE.scoreboardEnabled() ? View.VISIBLE : View.GONE);
                mScoreboardControls.setVisibility(View.GONE);
                mHomeScorePanel.setVisibility(View.GONE);
                mAwayScorePanel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Nothing happens until a scoreboard is loaded; a change is redrawn at once.
     */
    public void setPeriod(int period) {
        if (AppConfig.LIVE_SOURCE.scoreboard != null) {
            AppConfig.LIVE_SOURCE.scoreboard.setPeriod(period);
            showScoreboardChange();
        }
    }

    /**
     * Same rule as setPeriod: skipped with no scoreboard, redrawn at once otherwise.
     */
    public void resetTimer() {
        if (AppConfig.LIVE_SOURCE.scoreboard != null) {
            AppConfig.LIVE_SOURCE.scoreboard.resetTimer();
            showScoreboardChange();
        }
    }

    // -- Status bars and lights --

    public void showWarningBar(final String text) {
        // Posted to the UI thread, so any thread may call it; the newest text replaces the old
        // one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWarningText.setText(text);
                mWarningContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideWarningBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An SDK error outlives the other warnings: hiding restores its text and keeps the
                // bar shown.
                if (mSdkError != null) {
                    mWarningText.setText(mSdkError);
                } else {
                    mWarningContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    public void toggleRecordStatusLightOn() {
        mRecordStatusLight.statusLightOn();
    }

    public void toggleRecordStatusLightOff() {
        mRecordStatusLight.statusLightOff();
    }

    // -- Camera controls --

    private void toggleControlsBar() {
        // A height above 0 counts as open. Closing animates the height from the top bar's height
        // to 0 and opening from 0 to it, e.g. with 120 it is 60 at the halfway point; the width
        // stays MATCH_PARENT because its delta is 0.
        boolean open = mControlsBar.getLayoutParams().height > 0;
        int barHeight = mTopBarContainer.getLayoutParams().height;
        Animation anim = new ResizeAnimation(mControlsBar, new Point(0, open ? -barHeight : barHeight),
                new Point(RelativeLayout.LayoutParams.MATCH_PARENT, open ? barHeight : 0));
        anim.setDuration(200);
        mControlsBar.startAnimation(anim);
        // The zoom slider shows only while the bar is opening or open.
        mZoomSlider.setVisibility(open ? View.GONE : View.VISIBLE);
    }

    protected void toggleAutoFocus(boolean auto) {
        WOWZCamera camera = mWZCameraView.getCamera();
        if (camera != null) {
            // Auto maps to continuous focus; manual maps to single auto focus, the mode setFocus
            // also uses.
            camera.setFocusMode(auto ? WOWZCamera.FOCUS_MODE_CONTINUOUS : WOWZCamera.FOCUS_MODE_AUTO);
        }
    }

    /**
     * Focuses on the given point of the screen: a focus area around it, in the camera's
     * -1000..1000 coordinates.
     */
    protected void setFocus(Point point) {
        // Skipped when there is no platform camera or the main view has no size yet, which also
        // keeps the division below from dividing by zero.
        WOWZCamera camera = mWZCameraView.getCamera();
        Camera device = camera != null ? camera.getPlatformDevice() : null;
        if (device == null || mMainView.getWidth() == 0 || mMainView.getHeight() == 0) {
            return;
        }
        // Maps the screen to -1000..1000 on each axis, e.g. x 750 on a 1000-wide view gives 500;
        // the area spans 100 to each side, clamped at the edges, so x 0 gives -1000..-900.
        int x = point.x * 2000 / mMainView.getWidth() - 1000;
        int y = point.y * 2000 / mMainView.getHeight() - 1000;
        Rect area = new Rect(Math.max(x - 100, -1000), Math.max(y - 100, -1000), Math.min(x + 100, 1000), Math.min(y + 100, 1000));
        // The parameters are read, changed and written back as a whole; autoFocus then focuses
        // once with no callback.
        Camera.Parameters params = device.getParameters();
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        params.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
        device.setParameters(params);
        device.autoFocus(null);
    }

    /**
     * The same read, change and write of the camera parameters; skipped when no platform camera is
     * open.
     */
    private void setAutoExposureLock(boolean lock) {
        WOWZCamera camera = mWZCameraView.getCamera();
        Camera device = camera != null ? camera.getPlatformDevice() : null;
        if (device != null) {
            Camera.Parameters params = device.getParameters();
            params.setAutoExposureLock(lock);
            device.setParameters(params);
        }
    }

    /**
     * Grows a view from its start size by delta over the animation's duration.
     */
    public static class ResizeAnimation extends Animation {
        /**
         * Start size and change in pixels; a layout constant such as MATCH_PARENT works as the
         * start when its delta is 0.
         */
        private final View mView;
        private final Point mDelta;
        private final Point mStart;

        public ResizeAnimation(View view, Point delta, Point start) {
            mView = view;
            mDelta = delta;
            mStart = start;
        }

        /**
         * The size is start plus delta times the interpolated time, truncated: start 0 and delta
         * 120 give 60 at 0.5; requestLayout makes each step show.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            mView.getLayoutParams().width = (int) (mStart.x + mDelta.x * interpolatedTime);
            mView.getLayoutParams().height = (int) (mStart.y + mDelta.y * interpolatedTime);
            mView.requestLayout();
        }

        /**
         * Tells the animation framework that the view's bounds change, so layout is redone while
         * it runs.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    // -- Background tasks --

    private static class GoLiveTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds the activity weakly so a finished screen is not kept alive by the request; if it
         * has been collected, onPostExecute does nothing.
         */
        WeakReference<CameraActivityBase> activityReference;

        GoLiveTask(CameraActivityBase ctx) {
            activityReference = new WeakReference<>(ctx);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Reads the livestream on the background thread; with none it reports failure without
            // making a request.
            Livestream livestream = AppConfig.LIVE_SOURCE.getmLivestream();
            return livestream != null && AppConfig.API_ENDPOINT.liveSourceEndpoint.goLive(livestream.getmIdent(),
                    AppConfig.LIVE_SOURCE.getmIdent(), AppConfig.API_ENDPOINT.getApikey());
        }

        @Override
        protected void onPostExecute(Boolean live) {
            CameraActivityBase context = activityReference.get();
            if (context == null) return;
            // A failed request shows a warning and leaves the broadcast unstarted; the recording
            // light and the broadcast change only on success.
            if (!live) {
                context.showWarningBar(context.getString(R.string.connection_issue_warning));
                return;
            }
            if ("on_live_start".equals(AppConfig.LIVE_SOURCE.getmRecording())) {
                context.toggleRecordStatusLightOn();
            }
            // Starts only with the SDK ready and nothing broadcasting, so a repeated go-live
            // leaves a running broadcast alone; the activity receives the broadcast's status.
            if (context.mGoCoder != null && context.mWZBroadcast.getStatus().isIdle()) {
                context.mWZBroadcast.startBroadcast(context.mWZBroadcastConfig, context);
            }
            context.syncUIControlState();
        }
    }

    private static class EndBroadcastTask extends AsyncTask<Void, Void, Boolean> {
        WeakReference<CameraActivityBase> activityReference;
        /**
         * Captured when the task is made, on the caller's thread, so the livestream to disconnect
         * is fixed before later steps clear it.
         */
        private final Livestream mLivestream = AppConfig.LIVE_SOURCE.getmLivestream();

        EndBroadcastTask(CameraActivityBase ctx) {
            activityReference = new WeakReference<>(ctx);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Disconnects with the reason "manual"; gives false with no livestream.
            return mLivestream != null && AppConfig.API_ENDPOINT.liveSourceEndpoint.disconnectLivestream(mLivestream.getmIdent(),
                    AppConfig.LIVE_SOURCE.getmIdent(), AppConfig.API_ENDPOINT.getApikey(), "manual");
        }

        @Override
        protected void onPostExecute(Boolean disconnected) {
            CameraActivityBase context = activityReference.get();
            if (context == null) return;
            // The broadcast ends and the screen resets whether or not the server confirmed the
            // disconnect.
            if (!context.mWZBroadcast.getStatus().isIdle()) {
                context.mWZBroadcast.endBroadcast();
            }
            closeScoreboard();
            // The stored livestream is cleared, the live source reloads from storage, and the
            // picker opens for the next one.
            AppConfig.LIVE_SOURCE.clearLivestreamFromDB();
            AppConfig.LIVE_SOURCE.setmLivestreamFromDB();
            context.updateLivestreamUI();
            context.openLivestreamPicker();
        }
    }

    /**
     * Keeps only the payload and no activity, so it can finish after the screen is gone; its
     * result is only logged.
     */
    private static class TriggerHighlightTask extends AsyncTask<Void, Void, Boolean> {
        private final JSONObject mData;

        TriggerHighlightTask(JSONObject data) {
            mData = data;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return AppConfig.API_ENDPOINT.liveSourceEndpoint.triggerHighlight(mData, AppConfig.API_ENDPOINT.getApikey());
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            Log.v(TAG, "Highlight " + (sent ? "sent" : "not sent"));
        }
    }
}

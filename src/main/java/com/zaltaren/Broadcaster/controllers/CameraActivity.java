/*
 * Runs the live broadcast screen. It binds the on-screen views, wires the zoom slider and the
 * focus and exposure gestures, and starts a timer thread that watches the system auto-rotate
 * setting. Broadcast state from the GoCoder SDK arrives through onWZStatus and onWZError, which
 * update the warning bar, the stream light and the keep-screen-on flag. Scoreboard JSON passed to
 * updateUIWithJSON sets the labels, the clocks and the recording light. The instance is published
 * in AppConfig.cameraActivity while it lives. onDestroy clears that reference, calls
 * closeSSEConnection on AppConfig.LIVE_SOURCE and cancels both timers.
 */
package com.zaltaren.Broadcaster.controllers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltaren.Broadcaster.R;
import com.zaltaren.Broadcaster.ZaltarenBroadcasterApp;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.config.Highlight;
import com.zaltaren.Broadcaster.ui.CustomCounter;
import com.lanteza.gocoder.sdk.api.devices.WOWZCamera;
import com.lanteza.gocoder.sdk.api.monitor.WOWZStreamingStat;
import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most view and state fields used below (mMainView, mWZCameraView, mShowingWarningBar and others)
 * are not declared in this class, so they come from the CameraActivityBase superclass chain.
 */
public class CameraActivity extends CameraActivityBase {

    private static final String TAG = CameraActivity.class.getSimpleName();
    private Timer mClockTimer;
    /**
     * Its background thread runs the rotation-lock check every second until onDestroy cancels it.
     */
    private Timer mOrientationCheckingTimer;
    private int mClockTimestamp;
    private JSONObject previousScoreboardJSON;
    /**
     * Offsets between a dragged icon's position and the finger's raw screen point, recorded on
     * ACTION_DOWN so the icon keeps the same grab point while it moves. Both the focus and
     * exposure drag listeners write these fields.
     */
    private float focusDeltaY;
    private float focusDeltaX;
    int lastAction;

    @SuppressLint("ByteOrderMark")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static reference is cleared back to null in onDestroy, so other code must expect
        // null once this screen is gone.
        AppConfig.cameraActivity = this;
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_video_view);

        // initialize the UI components
        mMainView = findViewById(R.id.main_video_view);
        mPlaychannelLabel = findViewById(R.id.playchannel_label);
        mStreamTitleLabel = findViewById(R.id.stream_title_label);
        mStreamStatusLight = findViewById(R.id.stream_status_light);
        mRecordStatusLight = findViewById(R.id.recording_status_light);
        mBroadcastButton = findViewById(R.id.end_countdown_button);
        mLiveCountdownCounterView = findViewById(R.id.countdown_label);
        mCountdownContainer = findViewById(R.id.countdown_container);
        mBottomBarContainer = findViewById(R.id.bottom_container);
        mTopBarContainer = findViewById(R.id.top_container);
        mWarningContainer = findViewById(R.id.warning_container);
        mWarningText = findViewById(R.id.warning_text);
        mScoreboardDisplay = findViewById(R.id.scoreboard_display);
        mHomeTeamLabel = findViewById(R.id.home_team_label);
        mAwayTeamLabel = findViewById(R.id.away_team_label);
        mHomeTeamScore = findViewById(R.id.home_team_score);
        mAwayTeamScore = findViewById(R.id.away_team_score);
        mPeriodLabel = findViewById(R.id.period_label);
        mClockLabelView = findViewById(R.id.clock_label);
        mStatusLabel = findViewById(R.id.stream_status);
        mRecordingLabel = findViewById(R.id.recording_label);
        mEndBroadcastButton = findViewById(R.id.end_broadcast_button);
        mControlsButton = findViewById(R.id.controls_button);
        mSettingsButton = findViewById(R.id.settings_button);
        mScoreboardControls = findViewById(R.id.scoreboard_bottom_controls);
        mIncreaseTimeButton = findViewById(R.id.increase_time_button);
        mTimeDisplayButton = findViewById(R.id.time_display_button);
        mDecreaseTimeButton = findViewById(R.id.decrease_time_button);
        mPeriodButton = findViewById(R.id.period_button);
        mControlsBar = findViewById(R.id.controls_bar);
        mFocusSwitcher = findViewById(R.id.focus_segmented_switcher);
        mExposureSwitcher = findViewById(R.id.exposure_segmented_switcher);
        mFocusAuto = findViewById(R.id.focus_auto);
        mFocusManual = findViewById(R.id.focus_manual);
        mExposureAuto = findViewById(R.id.exposure_auto);
        mExposureManual = findViewById(R.id.exposure_manual);
        mTargetExposureView = findViewById(R.id.target_exposure_view);
        mZoomSliderContainer = findViewById(R.id.zoom_slider_container);
        mZoomSlider = findViewById(R.id.zoom_slider);
        mHomeScorePanel = findViewById(R.id.home_score_panel);
        mHomeTeamLabel2 = findViewById(R.id.home_team_label2);
        mHomeTeamScore2 = findViewById(R.id.home_team_score2);
        mHomeTeamIncreaseScore = findViewById(R.id.home_increase_score);
        mHomeTeamDecreaseScore = findViewById(R.id.home_decrease_score);
        mHighlightTrigger = findViewById(R.id.highlight_trigger);
        mAwayScorePanel = findViewById(R.id.away_score_panel);
        mAwayTeamLabel2 = findViewById(R.id.away_team_label2);
        mAwayTeamScore2 = findViewById(R.id.away_team_score2);
        mAwayTeamIncreaseScore = findViewById(R.id.away_increase_score);
        mAwayTeamDecreaseScore = findViewById(R.id.away_decrease_score);
        mFocusIcon = findViewById(R.id.focus_icon);
        mExposureIcon = findViewById(R.id.exposure_icon);
        mTimeDisplayController = findViewById(R.id.time_display_controller);
        mPeriodController = findViewById(R.id.period_controller);
        mSettingsSelectionPopup = findViewById(R.id.settings_popup);
        mLivestreamSelectionPop = findViewById(R.id.select_livestream_view_parent);
        mDimView = findViewById(R.id.dim_view);
        mActivityIndicator = findViewById(R.id.activity_indicator);

        // set custom colors
        mEndBroadcastButton.setPrimaryColor(getResources().getColor(R.color.colorZaltaRenRed));
        mBroadcastButton.setPrimaryColor(getResources().getColor(R.color.colorZaltaRenRed));
        mHomeTeamIncreaseScore.setPrimaryColor(getResources().getColor(android.R.color.white));
        mHomeTeamDecreaseScore.setPrimaryColor(getResources().getColor(android.R.color.white));
        mAwayTeamIncreaseScore.setPrimaryColor(getResources().getColor(android.R.color.white));
        mAwayTeamDecreaseScore.setPrimaryColor(getResources().getColor(android.R.color.white));
        mTimeDisplayButton.setPrimaryColor(getResources().getColor(android.R.color.holo_orange_light));
        mIncreaseTimeButton.setPrimaryColor(getResources().getColor(android.R.color.holo_orange_light));
        mDecreaseTimeButton.setPrimaryColor(getResources().getColor(android.R.color.holo_orange_light));
        mPeriodButton.setPrimaryColor(getResources().getColor(android.R.color.holo_blue_light));
        mFocusSwitcher.setTintColor(getResources().getColor(android.R.color.white), getResources().getColor(R.color.custom_dark_grey));
        mExposureSwitcher.setTintColor(getResources().getColor(android.R.color.white), getResources().getColor(R.color.custom_dark_grey));

        // set activity indicator's color to custom red color
        mActivityIndicator.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(ZaltarenBroadcasterApp.getContext(), R.color.colorZaltaRenRed), PorterDuff.Mode.SRC_IN);
        // Alpha 0 hides the spinner while keeping it in the layout, so it can later be faded in.
        mActivityIndicator.setAlpha(0);

        // initialize the time and period popups
        mTimeDisplayController.initialize(mMainView);
        mPeriodController.initialize(mMainView);

        // set properties for the settings popup to animate from the bottom right, fullwidth
        mSettingsSelectionPopup.animFromCorner(CustomFullscreenPopup.Side.BOTTOM_RIGHT);
        // 1.0f makes the settings popup cover the full screen, while the livestream popup below
        // uses 0.9f.
        mSettingsSelectionPopup.setScreenCoverPercentage(1.0f);
        mSettingsSelectionPopup.initialize(mMainView);

        // set properties for livestream popup
        mLivestreamSelectionPop.animFromCorner(CustomFullscreenPopup.Side.BOTTOM);
        mLivestreamSelectionPop.setScreenCoverPercentage(0.9f);
        mLivestreamSelectionPop.initialize(mMainView);

        // set initial height of controls bar to zero
        mControlsBar.getLayoutParams().height = 0;

        mZoomSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // maxZoom is a float, so maxZoom / 100 is float division. Example: maxZoom 30
                    // and progress 1000 give 1000 * 0.3 / 10 = 30, full zoom; progress 55 gives
                    // 1.65, which the int cast below truncates to 1.
                    float maxZoom = mWZCameraView.getCamera().getPlatformDevice().getParameters().getMaxZoom();
                    float zoom_level = (progress * (maxZoom / 100)) / 10;

                    // A fresh Parameters object is read, changed and written back, because the
                    // Camera API applies a new zoom only through setParameters.
                    Camera.Parameters params = mWZCameraView.getCamera().getPlatformDevice().getParameters();
                    params.setZoom((int)zoom_level);
                    mWZCameraView.getCamera().getPlatformDevice().setParameters(params);
                } catch (NullPointerException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // hide zoom slider
        mZoomSlider.setVisibility(View.GONE);

        // hide timer controls until they are toggled
        mTimeDisplayController.setVisibility(View.GONE);
        mPeriodController.setVisibility(View.GONE);

        // register targetview tap listener
        mTargetExposureView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN does anything, but returning true for every action keeps this
                // view consuming the whole gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A tap while the time or period popup is open only closes the popup; it does
                    // not also refocus the camera.
                    if (mTimeDisplayController.getVisibility() == View.VISIBLE || mPeriodController.getVisibility() == View.VISIBLE) {
                        // close time or period popups if they are visible
                        if (mTimeDisplayController.getVisibility() == View.VISIBLE) mTimeDisplayController.closePopup();
                        if (mPeriodController.getVisibility() == View.VISIBLE) mPeriodController.closePopup();
                    } else {
                        // Tap-to-focus applies only outside continuous focus mode, where the
                        // camera picks its own focus point.
                        if (mWZCameraView.getCamera().getFocusMode() != WOWZCamera.FOCUS_MODE_CONTINUOUS) {
                            // otherwise, set the focus
                            setFocus(new Point((int) event.getX(), (int) event.getY() + mTopBarContainer.getLayoutParams().height));
                        }
                    }
                }
                return true;
            }

        });

        // set focus listeners
        mFocusAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAutoFocus(true);
                // Auto focus fades the indicator out after 750 ms; the manual branch below fades
                // it back in over 250 ms.
                mFocusIcon.hideWithDelay(750);
            }
        });
        mFocusManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAutoFocus(false);
                mFocusIcon.setVisibility(View.VISIBLE);
                mFocusIcon.animate().alpha(1.0f).setDuration(250);
                mFocusIcon.didMove();
            }
        });

        // make the focus indicator draggable
        mFocusIcon.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // getActionMasked strips the pointer index bits, so the ACTION_* cases match even
                // in multi-touch events.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Example: icon at x=100 and finger at rawX=130 give a delta of -30. When
                        // the finger moves to 180, the icon is placed at 150, keeping the 30 px
                        // grab offset.
                        focusDeltaX = view.getX() - event.getRawX();
                        focusDeltaY = view.getY() - event.getRawY();
                        lastAction = MotionEvent.ACTION_DOWN;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        view.setY(event.getRawY() + focusDeltaY);
                        view.setX(event.getRawX() + focusDeltaX);
                        lastAction = MotionEvent.ACTION_MOVE;
                        mFocusIcon.didMove();
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release the camera focuses at the icon's centre, its x plus half its
                        // width and its y plus half its height.
                        setFocus(new Point((int) view.getX() + (view.getWidth() / 2), (int) view.getY() + (view.getHeight() / 2)));
                        break;
                    // Other actions, such as ACTION_CANCEL, return false and are not consumed.
                    default:
                        return false;
                }
                return true;
            }
        });

        // make the exposure indicator draggable
        mExposureIcon.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // These are the same offset fields the focus icon uses, so starting a drag
                        // on one icon overwrites the offsets left by the other.
                        focusDeltaX = view.getX() - event.getRawX();
                        focusDeltaY = view.getY() - event.getRawY();
                        lastAction = MotionEvent.ACTION_DOWN;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        view.setY(event.getRawY() + focusDeltaY);
                        view.setX(event.getRawX() + focusDeltaX);
                        lastAction = MotionEvent.ACTION_MOVE;
                        break;
                    // Releasing the exposure icon only ends the drag; unlike the focus icon, no
                    // camera call is made.
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        // start a timer that checks whether the user has disabled auto-rotation and asks them to enable it if they have
        mOrientationCheckingTimer = new Timer();

        TimerTask orientationCheckingTask = new TimerTask() {
            // This result is kept as a field of the task and is recomputed on each run.
            boolean isOrientationEnabled;
            @Override
            public void run() {
                // check if orientation is enabled in system settings
                try {
                    // ACCELEROMETER_ROTATION equal to 1 means the system auto-rotate setting is
                    // on.
                    isOrientationEnabled = Settings.System.getInt(
                            getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION) == 1;
                } catch (Settings.SettingNotFoundException e) {
                    // A missing setting is treated as rotation locked, so the warning is shown.
                    isOrientationEnabled = false;
                }

                Configuration config = getResources().getConfiguration();

                // if orientation isn't enabled, show the error message
                if(isOrientationEnabled || config.orientation == Configuration.ORIENTATION_UNDEFINED) {
                    // mShowingRotationWarning makes the bar show or hide only when the state
                    // changes, not on every one-second tick.
                    if (mShowingRotationWarning) {
                        hideWarningBar();
                        mShowingRotationWarning = false;
                    }
                } else {
                    if (!mShowingRotationWarning) {
                        showWarningBar(getString(R.string.orientation_locked_prompt));
                        mShowingRotationWarning = true;
                    }
                }
            }
        };

        // The first check runs after 5 s and then repeats every second on the timer's own thread,
        // until onDestroy cancels the timer.
        mOrientationCheckingTimer.scheduleAtFixedRate(orientationCheckingTask, 5000, 1000);

        // UI related vars
        mClockTimer = new Timer();
        // mClockLabel and mTimeDisplay are both set by updateUIWithJSON with the same elapsed
        // seconds, so the top clock and the time button show the same time.
        mClockLabel = new CustomCounter(mClockLabelView, false);
        mLiveCountdownCounter = new CustomCounter(mLiveCountdownCounterView, true);
        mTimeDisplay = new CustomCounter(mTimeDisplayButton, false);
        mTimeDisplay.noHours = true;

    }

    /**
     * Called when the activity is about to become visible.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "--> CameraActivity onResume()");

        // This runs on every resume, so the tablet scaling and the delayed control sync are
        // applied again after returning to the screen.
        scaleUIForTablets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppConfig.cameraActivity = null;
        // The shared live source's SSE connection is closed together with the screen that shows
        // its data.
        AppConfig.LIVE_SOURCE.closeSSEConnection();
        // The timers' threads end with the screen
        mOrientationCheckingTimer.cancel();
        // Cancelling stops each timer's thread, so the rotation task no longer touches this
        // destroyed activity.
        mClockTimer.cancel();
    }

    @Override
    public void onWZStatus(final WOWZBroadcastStatus status) {
        // The message is built per state. States other than IDLE, READY and BROADCASTING return at
        // the default case, which skips the log and leaves the keep-screen-on flag unchanged.
        StringBuilder statusMessage = new StringBuilder();
        statusMessage.append("Broadcast status: ");
        switch (status.getState()) {
            case IDLE:
                statusMessage.append("The broadcast is stopped");
                mStreamStatusLight.statusLightOff();
                // IDLE shows the connection-issue warning and records it in mShowingWarningBar;
                // READY and BROADCASTING hide it again.
                showWarningBar(getString(R.string.connection_issue_warning));
                mShowingWarningBar = true;
                break;

            case READY:
                hideWarningBar();
                mShowingWarningBar = false;
                statusMessage.append("The broadcast is ready");
                break;

            case BROADCASTING:
                hideWarningBar();
                mShowingWarningBar = false;
                statusMessage.append("Streaming is active");

                // The scoreboard is loaded each time streaming becomes active, and only if the
                // live source has it enabled.
                if (AppConfig.LIVE_SOURCE.scoreboardEnabled()) {
                    AppConfig.LIVE_SOURCE.loadScoreboard();
                }

                mStreamStatusLight.statusLightOn();
                // The static first-frame timestamp and first timecode in Highlight are cleared
                // each time streaming becomes active.
                Highlight.mFirstFrameTS = null;
                Highlight.mFirstTC = null;

                // The statistics can be null, so they are checked before their frame counts are
                // printed to standard output.
                WOWZStreamingStat stats = mWZBroadcast.getBroadcastStatistics();
                if (stats != null) {
                    System.out.println("frames_buffered: " + stats.videoFramesBuffered);
                    System.out.println("frames_dropped: " + stats.videoFramesDropped);
                    System.out.println("avg_frame_latency: " + stats.avgVideoFrameLatency);
                } else {
                    System.out.println("Stats is null! ");
                }

                break;

            default:
                return;
        }

        // Log the status message and update the screen-on flag using the UI thread
        Log.v(TAG + ":WZSTATUS", statusMessage.toString());
        // Window flags are changed through a Handler bound to the main Looper, so the update runs
        // on the UI thread whatever thread delivers the status.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Ready or broadcasting keeps the screen on and idle lets it sleep again.
                if (status.isReady() || status.isBroadcasting()) {
                    // if we're ready or broadcasting, disable device sleep
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (status.isIdle()) {
                    // if we're idle, enable device sleep
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

        @Override
    public void onWZError(final WOWZBroadcastStatus goCoderStatus) {

        // If an error is reported by the GoCoder SDK, end the broadcast
        // and print the error's stack trace
        mWZBroadcast.endBroadcast();
        try {
            throw goCoderStatus.getLastError().getException();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected boolean syncUIControlState() {
        // The base class decides whether controls are disabled, and that value is returned
        // unchanged.
        boolean disableControls = super.syncUIControlState();

        if (!disableControls) {

            // A camera counts as connected only if camera permission is granted, video is enabled
            // in the broadcast config and at least one camera is listed.
            boolean isConnected = mPermissionManager.getCameraPermission() && getBroadcastConfig().isVideoEnabled() && mWZCameraView.getCameras().length > 0;
            boolean isBroadcasting = getBroadcast().getStatus().isBroadcasting();

            if (isConnected) {
                WOWZCamera activeCamera = mWZCameraView.getCamera();

                if (activeCamera != null && activeCamera.hasCapability(WOWZCamera.CAPABILITY_AUTOFOCUS)) {
                }
            }
        }
        return disableControls;
    }

    public void scaleUIForTablets() {
        if (ZaltarenBroadcasterApp.deviceIsTablet()) {
            float scaleValue = 1.3f;
            // Panels are scaled 10% more than the focus icon: 1.3 + 0.13 = 1.43.
            float panelScaleValue = scaleValue + (float)(scaleValue * 0.1);
            mHomeScorePanel.setScaleX(panelScaleValue);
            mHomeScorePanel.setScaleY(panelScaleValue);
            mAwayScorePanel.setScaleX(panelScaleValue);
            mAwayScorePanel.setScaleY(panelScaleValue);
            mFocusIcon.setScaleX(scaleValue);
            mFocusIcon.setScaleY(scaleValue);
        }
        final CameraActivity activity = this;
        // The no-argument Handler binds to the calling thread's Looper, here the main thread when
        // called from onResume. The 200 ms delay runs syncUIControls with the current
        // configuration on both phones and tablets.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncUIControls(activity.getResources().getConfiguration());
            }
        }, 200);
    }

    /**
     * Every key is read with getString or getLong, so a missing key throws JSONException. The
     * catch then leaves the fields already set updated and the rest unchanged.
     */
    public void updateUIWithJSON(JSONObject json) {
        System.out.println("---> updateUIWithJSON()");
        try {
            mPeriodLabel.setText(json.getString("period"));
            mPeriodButton.setText(String.format("Period %s", json.getString("period")));
            mHomeTeamLabel.setText(json.getString("home_team"));
            mAwayTeamLabel.setText(json.getString("away_team"));
            mHomeTeamScore.setText(json.getString("home_score"));
            mHomeTeamScore2.setText(json.getString("home_score"));
            mAwayTeamScore.setText(json.getString("away_score"));
            mAwayTeamScore2.setText(json.getString("away_score"));

            // Times are in seconds. Example: timer_start 1000 and a current time of 1090 s give 90
            // s elapsed and a running clock. With pause_start 1060 the clock shows 60 s and stays
            // paused. Both zero stops the clocks. A non-zero pause_start with a zero timer_start
            // matches no branch and leaves the clocks as they were.
            if (json.getLong("pause_start") == 0 && json.getLong("timer_start") != 0) {
                // if we're not paused and the timer has been started
                System.out.println("Start");
                mClockLabel.updateTS((System.currentTimeMillis() / 1000) - ((json.getLong("timer_start"))));
                mClockLabel.startCounter();
                mTimeDisplay.updateTS((System.currentTimeMillis() / 1000) - ((json.getLong("timer_start"))));
                mTimeDisplay.startCounter();
                mTimeDisplayButton.setButtonIcon(android.R.drawable.ic_media_pause);
            } else if (json.getLong("pause_start") != 0 && json.getLong("timer_start") != 0) {
                // we've been started, and then paused
                mClockLabel.updateTS((json.getLong("pause_start") - (json.getLong("timer_start"))));
                mClockLabel.pause();
                mTimeDisplay.updateTS((json.getLong("pause_start") - (json.getLong("timer_start"))));
                mTimeDisplay.pause();
                mTimeDisplayButton.setButtonIcon(android.R.drawable.ic_media_play);
            } else if (json.getLong("pause_start") == 0 && json.getLong("timer_start") == 0) {
                // we haven't paused, and we haven't started the timer
                mClockLabel.stop();
                mTimeDisplay.stop();
                mTimeDisplayButton.setButtonIcon(android.R.drawable.ic_media_play);
            }

            // The recording mode is stored and applied only when it is not the text "null".
            // "on_live_start" sets the idle light, "always" turns it on and any other value turns
            // it off.
            if (json.getString("recording") != null && !json.getString("recording").equals("null")) {
                AppConfig.LIVE_SOURCE.setmRecording(json.getString("recording"));
                switch (json.getString("recording")) {
                    case "on_live_start":
                        mRecordStatusLight.statusLightIdle();
                        break;
                    case "always":
                        toggleRecordStatusLightOn();
                        break;
                    case "null":
                        break;
                    default:
                        toggleRecordStatusLightOff();
                        break;
                }
            }

            // Team names are cut to at most three characters and uppercased. Example: "Eagles"
            // becomes "EAG" and "Jo" becomes "JO".
            mHomeTeamLabel2.setText(json.getString("home_team").substring(0, json.getString("home_team").length() >= 3 ? 3 : json.getString("home_team").length()).toUpperCase());
            mAwayTeamLabel2.setText(json.getString("away_team").substring(0, json.getString("away_team").length() >= 3 ? 3 : json.getString("away_team").length()).toUpperCase());

        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // The full JSON is printed even when parsing failed partway.
        System.out.println(json);
    }

    public void displayInfoPopup(final String infoMessage) {
        DialogInterface.OnClickListener dialogClickListener;
        // The positive button does nothing beyond the dialog's own dismissal on click.
        dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        break;
                }
            }
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The builder is created on the calling thread, but the dialog is built and shown on the
        // UI thread, so this method can be called from background threads.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // getButton returns the button only after show(), which is why the black text
                // colour is set at the end of the chain.
                builder.setTitle(getResources().getString(R.string.admin_broadcast_label))
                        .setMessage(infoMessage)
                        .setPositiveButton(getResources().getString(R.string.dialog_exit_label), dialogClickListener)
                        .show()
                        .getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(getResources().getColor(android.R.color.black));
            }
        });
    }
}

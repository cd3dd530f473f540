/*
 * Drives the camera screen end to end: each test signs in through the login form, passes the
 * onboarding window and the permission note, then acts through the host's view-id helpers and
 * checks both the screen's views and the JSON the backend stored. The helpers at the top set up
 * that path: signIn returns the CameraActivity once its livestream picker has rows, select picks a
 * row and waits for the picker to close, and await adds an assertion to waitFor. A back-facing
 * camera is registered before each test and any broadcast still held by AppConfig.cameraActivity
 * is ended after it. Scoreboard checks read the backend's stored state for the livestream
 * ls-lions-eagles, and scoreboard changes from other clients arrive by publishing on its pubsub
 * channel.
 */
package com.zaltaren.Broadcaster.controllers;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zaltaren.Broadcaster.AppTest;
import com.zaltaren.Broadcaster.LoginActivity;
import com.zaltaren.Broadcaster.R;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.config.KeyValueDB;
import com.zaltaren.Broadcaster.config.PermissionManager;
import com.zaltaren.Broadcaster.config.SolidErrorHandler;
import com.zaltaren.Broadcaster.ui.StatusLight;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** The camera screen, run as a person signs in and uses the screen. */
public class CameraActivityTest extends AppTest {

    @Before
    public void backCamera() {
        // Camera id 0 is registered as back-facing before each test, giving the screen a rear
        // camera to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** A broadcast left running would hold its stream in the media server stand-in. */
    @After
    public void endBroadcast() {
        // cameraActivity is null when a test never reached the camera screen or signed out, as the
        // sign-out test asserts.
        if (AppConfig.cameraActivity != null) {
            AppConfig.cameraActivity.getBroadcast().endBroadcast();
        }
    }

    /** Signs in, leaves the onboarding, allows the permissions: the picker shows the livestreams. */
    private CameraActivity signIn(String email, String password) throws InterruptedException {
        host.launch();
        host.settle();
        host.type("email_field", email);
        host.type("password_field", password);
        host.click("email_sign_in_button");
        // The onboarding window comes first after sign-in; exitButton closes it and the OK press
        // confirms the permission note that follows it.
        waitFor(() -> host.top() instanceof OnboardingPopup);
        host.click("exitButton");
        host.clickText("OK");
        final CameraActivity camera = (CameraActivity) host.top();
        // The list fills from the backend after the screen opens, so a count above zero means the
        // livestreams have arrived.
        waitFor(() -> list(camera, R.id.livestream_listview).getCount() > 0);
        return camera;
    }

    private void select(final CameraActivity camera, int row) throws InterruptedException {
        host.row("livestream_listview", row);
        host.click("select_livestream_button");
        // The picker closes only after the chosen livestream connects; when connecting fails it
        // stays open, as the last test shows.
        waitFor(() -> !camera.mLivestreamSelectionPop.isOpen());
    }

    /** Waits as a person would, and fails when the screen never gets there. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition);
        // The condition is read once more after the wait, so a wait that ran out becomes an
        // assertion failure.
        assertTrue(condition.getAsBoolean());
    }

    private static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Row texts (text1, text2) of a list, as the adapter makes them. */
    private static String row(ListView list, int position, int textId) {
        // getView with a null convertView inflates a new row each call, so the texts are the
        // adapter's own rendering of that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    private static int light(StatusLight light) {
        // The first color of the light's gradient is compared with the color resources in the
        // tests below.
        return ((GradientDrawable) light.getBackground()).getColors()[0];
    }

    private JsonObject source() {
        return backend.liveSources().get(0);
    }

    private JsonObject score() {
        return backend.scoreboard("ls-lions-eagles");
    }

    /** Another client changes the scoreboard, again until the screen shows it: the app subscribes as it loads. */
    private void serverChange(final CameraActivity camera, final String json, final int id, final String shown)
            throws InterruptedException {
        // publish sits inside the condition, so each poll sends the change again; the shown text
        // is checked only after a publish that returned zero or more.
        await(() -> backend.publish("broadcast.example", "sb-lions-eagles", json) >= 0 && shown.equals(text(camera, id)));
    }

    /** What a broadcast does once the licence lets it: the camera previews and the broadcast starts. */
    private void broadcast(CameraActivity camera) {
        // The SDK starts neither preview nor broadcast while the licence is refused, so both are
        // started by hand; settle lets the screen react before the caller asserts.
        camera.mWZCameraView.startPreview();
        camera.getBroadcast().startBroadcast(camera.getBroadcastConfig(), camera);
        host.settle();
    }

    @Test
    public void openingAsksPermissionsShowsLabelsAndTheRefusedLicence() throws Exception {
        CameraActivity camera = signIn("anna@example.com", "lions2024");
        // The screen asks for CAMERA and RECORD_AUDIO in one request, in that order.
        assertEquals(asList(CAMERA, RECORD_AUDIO), asList(shadowOf(camera).getLastRequestedPermission().requestedPermissions));
        assertTrue(camera.mPermissionManager.getCameraPermission() && camera.mPermissionManager.getAudioPermission());
        assertEquals("Lions FC", text(camera, R.id.playchannel_label));
        assertEquals(View.VISIBLE, camera.mWarningContainer.getVisibility());
        assertTrue(text(camera, R.id.warning_text).contains("license key is invalid"));
        // A null mGoCoder is why later tests start previews and broadcasts themselves.
        assertNull(camera.mGoCoder);
        assertFalse(camera.mWZCameraView.isPreviewing());
        assertTrue(camera.getBroadcast().getStatus().isIdle());
        assertFalse(camera.mControlsButton.isEnabled() || camera.mHighlightTrigger.isEnabled());

        // opened again with a connected livestream: its title and its scoreboard show at once
        select(camera, 0);
        host.restart();
        final CameraActivity again = (CameraActivity) host.top();
        await(() -> "LIO".equals(text(again, R.id.home_team_label)));
        assertEquals("Lions vs Eagles", text(again, R.id.stream_title_label));
        assertFalse(again.mLivestreamSelectionPop.isOpen());
        // The restarted screen subscribes to the scoreboard again, so a change from the server
        // still reaches it.
        serverChange(again, "{\"home_score\":3}", R.id.home_team_score, "3");
    }

    @Test
    public void pickerShowsDetailsRefreshesAndConnectsTheSelectedLivestream() throws Exception {
        final CameraActivity camera = signIn("anna@example.com", "lions2024");
        // This toast comes from the load that ran during sign-in.
        assertEquals("Livestreams updated", ShadowToast.getTextOfLatestToast());
        ListView list = list(camera, R.id.livestream_listview);
        assertEquals(3, list.getCount());
        assertEquals("Open training", row(list, 1, android.R.id.text1));
        // The second line holds a start date and a start-to-end time range; only its shape is
        // checked, since the times depend on the clock.
        assertTrue(row(list, 1, android.R.id.text2).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d - \\d\\d:\\d\\d"));

        // Tapping a row without confirming fills the detail pane and fades the select button in to
        // full alpha; back fades it out again and closes only the detail, not the screen.
        host.row("livestream_listview", 1);
        host.waitSeconds(0.3);
        assertEquals("Open training", text(camera, R.id.stream_title_label_livestream));
        assertEquals("Training session at the home ground", text(camera, R.id.stream_description_box));
        assertEquals(1f, camera.findViewById(R.id.select_livestream_button_container).getAlpha(), 0f);
        host.back();
        host.waitSeconds(0.3);
        assertEquals(0f, camera.findViewById(R.id.select_livestream_button_container).getAlpha(), 0f);
        assertFalse(camera.isFinishing());

        // Toasts are reset before each refresh so an earlier one cannot satisfy the wait; the
        // refresh button only has to show some toast, while the pull-down must report success.
        ShadowToast.reset();
        host.click("refresh_button");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        ShadowToast.reset();
        swipeDown(camera.findViewById(R.id.livestream_listview_container));
        await(() -> "Livestreams updated".equals(ShadowToast.getTextOfLatestToast()));

        // Selecting row 1 both sets the title on screen and makes the backend link the live source
        // to ls-lions-training.
        select(camera, 1);
        assertEquals("Open training", text(camera, R.id.stream_title_label));
        assertEquals("ls-lions-training", source().getAsJsonObject("livestream").get("ident").getAsString());
    }

    /** A pull-down of the list: what the swipe layout hands its listener. */
    private void swipeDown(View v) throws Exception {
        // The listener sits in a private field of SwipeRefreshLayout, so it is read through
        // reflection and called directly, without a drag gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(v)).onRefresh();
        host.settle();
    }

    @Test
    public void settingsListQualitiesAndKeepOnlyASavedChoice() throws Exception {
        CameraActivity camera = signIn("anna@example.com", "lions2024");
        host.click("settings_button");
        ListView qualities = list(camera, R.id.stream_settings_listview);
        assertEquals("High quality", row(qualities, 0, R.id.text1));
        assertEquals("1920x1080, 4.0Mbit/s, 30 fps", row(qualities, 0, R.id.text2));
        assertEquals("Sign out", row(list(camera, R.id.user_settings_listview), 0, android.R.id.text1));
        // While no camera is open the camera settings list has no adapter at all.
        assertNull(list(camera, R.id.camera_settings_listview).getAdapter());
        assertTrue(text(camera, R.id.version_label).contains("1.2.41"));

        // Choosing a quality asks for confirmation first, and only settings_save_button stores it:
        // low is written and the broadcast width becomes 854.
        host.clickText("Low quality");
        assertEquals("Are you sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        host.clickText("OK");
        host.click("settings_save_button");
        assertEquals("low", new KeyValueDB().getValueByKey("default_stream_setting"));
        assertEquals(854, camera.getBroadcastConfig().getVideoFrameWidth());

        camera.mWZCameraView.startPreview();  // behind the licence: a camera is open
        host.click("settings_button");
        assertEquals("White balance", row(list(camera, R.id.camera_settings_listview), 0, android.R.id.text1));
        host.row("camera_settings_listview", 0);  // a camera without white balance modes: nothing to pick
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Medium is confirmed but the dialog is cancelled, so the stored key and the 854 width
        // both stay from the saved low choice.
        host.clickText("Medium quality");
        host.clickText("OK");
        host.click("settings_cancel_button");
        assertEquals("low", new KeyValueDB().getValueByKey("default_stream_setting"));
        assertEquals(854, camera.getBroadcastConfig().getVideoFrameWidth());

        camera.mWZCameraView.stopPreview();  // the camera closed: its row goes
        host.click("settings_button");
        assertNull(list(camera, R.id.camera_settings_listview).getAdapter());
    }

    @Test
    public void scoreboardSendsChangesAndShowsTheServersChanges() throws Exception {
        final CameraActivity camera = signIn("anna@example.com", "lions2024");
        select(camera, 0);
        await(() -> "EAG".equals(text(camera, R.id.away_team_label)));
        // The scoreboard controls are hidden in portrait and shown only in landscape.
        assertEquals(View.GONE, camera.mScoreboardControls.getVisibility());
        host.turn("landscape");
        assertEquals(View.VISIBLE, camera.mScoreboardControls.getVisibility());

        // Two increases and one decrease leave the home score at 1; the second score label updates
        // at once, while the backend values arrive later and need the wait.
        host.click("home_increase_score");
        host.click("home_increase_score");
        host.click("home_decrease_score");
        host.click("away_increase_score");
        host.click("time_display_button");
        assertEquals("1", text(camera, R.id.home_team_score2));
        // A timer_start above zero with pause_start 0 shows the tap on the time display started a
        // running clock.
        await(() -> score().get("home_score").getAsInt() == 1 && score().get("timer_start").getAsLong() > 0);
        assertEquals(1, score().get("away_score").getAsInt());
        assertEquals(0, score().get("pause_start").getAsLong());

        host.click("period_button");
        assertEquals("1", text(camera, R.id.period_controller_label));
        // increment then set moves the period from 1 to 2.
        host.click("increment_period_button");
        host.click("set_period_button");
        // A long press opens the timer editor. 12:30 is 750 s, and the expected offset of 751 s
        // between now and timer_start includes the increase_time_button press; the 2 s slack
        // covers the half-second wait and polling.
        host.longClick("time_display_button");
        ((NumberPicker) camera.findViewById(R.id.minute_number_picker)).setValue(12);
        ((NumberPicker) camera.findViewById(R.id.second_number_picker)).setValue(30);
        host.click("continue_timer_button");
        host.waitSeconds(0.5);
        host.click("increase_time_button");
        await(() -> score().get("period").getAsInt() == 2
                && Math.abs(System.currentTimeMillis() / 1000 - score().get("timer_start").getAsLong() - 751) <= 2);

        host.longClick("time_display_button");
        host.click("reset_timer_button");
        await(() -> score().get("timer_start").getAsLong() == 0);

        // the server's changes (another client's PUT, a producer's message) come over pubsub
        serverChange(camera, "{\"away_score\":4}", R.id.away_team_score, "4");
        // A message key is shown as an alert dialog rather than as a score.
        backend.publish("broadcast.example", "sb-lions-eagles", "{\"message\":\"Half time in 5\"}");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Half time in 5", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        host.turn("portrait");
        assertEquals(View.GONE, camera.mScoreboardControls.getVisibility());
    }

    @Test
    public void goLiveNowEndsTheCountdownAndLightsFollowTheBroadcast() throws Exception {
        final CameraActivity camera = signIn("anna@example.com", "lions2024");
        select(camera, 0);
        assertEquals(View.VISIBLE, camera.mCountdownContainer.getVisibility());
        // The countdown must show between 00:01:00 and 00:02:59 left for the selected livestream.
        await(() -> text(camera, R.id.countdown_label).matches("00:0[12]:\\d\\d"));
        int green = camera.getResources().getColor(R.color.status_light_green);
        int grey = camera.getResources().getColor(R.color.custom_grey);
        assertEquals(green, light(camera.mRecordStatusLight));  // Lions FC records always
        assertEquals(grey, light(camera.mStreamStatusLight));

        // Ending the countdown hides it at once and then makes the backend mark the live source as
        // live.
        host.click("end_countdown_button");
        assertEquals(View.GONE, camera.mCountdownContainer.getVisibility());
        await(() -> source().get("live").getAsBoolean());

        broadcast(camera);
        // The stream light follows the broadcast: green while it runs and grey again once it has
        // ended.
        assertEquals(green, light(camera.mStreamStatusLight));
        camera.getBroadcast().endBroadcast();
        host.settle();
        assertEquals(grey, light(camera.mStreamStatusLight));
    }

    @Test
    public void endDisconnectsEndsTheBroadcastAndOpensThePicker() throws Exception {
        final CameraActivity camera = signIn("anna@example.com", "lions2024");
        select(camera, 0);
        broadcast(camera);
        // end_broadcast_button leaves the broadcast idle, makes the backend drop the livestream
        // with disconnect_type manual, clears the title, hides the scoreboard and reopens the
        // picker.
        host.click("end_broadcast_button");
        await(() -> camera.mLivestreamSelectionPop.isOpen());
        assertTrue(camera.getBroadcast().getStatus().isIdle());
        assertFalse(source().has("livestream"));
        assertEquals("manual", source().get("disconnect_type").getAsString());
        assertEquals("", text(camera, R.id.stream_title_label));
        assertEquals(View.GONE, camera.mScoreboardDisplay.getVisibility());

        select(camera, 0);  // connected again, its scoreboard is live again
        serverChange(camera, "{\"home_score\":6}", R.id.home_team_score, "6");
    }

    @Test
    public void highlightSendsTheBroadcastsStatisticsAndTimecode() throws Exception {
        final CameraActivity camera = signIn("anna@example.com", "lions2024");
        select(camera, 0);
        assertEquals("\u2606", camera.mHighlightTrigger.getText().toString());
        host.turn("landscape");
        assertEquals("\u2606 Highlight", camera.mHighlightTrigger.getText().toString());

        broadcast(camera);
        waitFor(() -> camera.getBroadcast().getBroadcastStatistics() != null);
        await(() -> camera.getBroadcast().getBroadcastStatistics() != null);
        camera.mHighlightTrigger.performClick();
        await(() -> backend.highlights().size() == 1);
        JsonObject highlight = backend.highlights().get(0);
        assertEquals(AppConfig.LIVE_SOURCE.getmIdent(), highlight.get("ident").getAsString());
        assertEquals("ls-lions-eagles", highlight.get("livestream").getAsString());
        assertEquals(camera.getBroadcast().getBroadcastStatistics().videoFramesBuffered, highlight.get("frames_buffered").getAsInt());
        assertTrue(highlight.get("highlight_tc").getAsLong() > 1000);  // the broadcast has run for seconds
        // first_frame_ts at or before highlight_ts places the highlight after the broadcast's
        // first frame.
        assertTrue(highlight.get("first_frame_ts").getAsLong() <= highlight.get("highlight_ts").getAsLong());
    }

    @Test
    public void cameraControlsSetFocusExposureAndZoom() throws Exception {
        final CameraActivity camera = signIn("anna@example.com", "lions2024");
        camera.mWZCameraView.startPreview();  // behind the licence: the camera is open
        // Parameters are read back from the platform Camera, so the assertions see what the screen
        // applied to the device.
        Camera device = camera.mWZCameraView.getCamera().getPlatformDevice();
        camera.mControlsButton.performClick();
        // The bar opens with an animation, so half a second passes before its height is read.
        host.waitSeconds(0.5);
        assertTrue(camera.mControlsBar.getHeight() > 0);
        assertEquals(View.VISIBLE, camera.mZoomSlider.getVisibility());

        host.click("focus_manual");
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, device.getParameters().getFocusMode());
        View icon = camera.mFocusIcon;
        long t = SystemClock.uptimeMillis();
        // Moving by 10 minus the icon's position drags it toward the top-left corner of its
        // parent.
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 - icon.getX(), 10 - icon.getY(), 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10 - icon.getX(), 10 - icon.getY(), 0));
        // the icon sits in the top-left corner now: the focus area is there too
        Camera.Area area = device.getParameters().getFocusAreas().get(0);
        // Camera focus areas use coordinates from -1000 to 1000, so left and top below -900 put
        // the area at the top-left edge.
        assertTrue(area.rect.left < -900 && area.rect.top < -900 && area.rect.right < -700);
        // dragged while it fades out after "auto", the icon stays
        host.view("focus_auto").performClick();
        // Main-thread tasks run one at a time, at most ten, until the fade lowers the icon's
        // alpha, so the drag below happens during the fade.
        for (int i = 0; i < 10 && icon.getAlpha() == 1f; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_MOVE, 20, 20, 0));
        assertEquals(View.VISIBLE, icon.getVisibility());

        // Manual exposure locks auto-exposure on the device and auto releases the lock.
        host.click("exposure_manual");
        assertTrue(device.getParameters().getAutoExposureLock());
        host.click("exposure_auto");
        assertFalse(device.getParameters().getAutoExposureLock());

        // max-zoom 60 and zoom-supported are set on the device so the slider has a range to map
        // onto; progress 500 lands on zoom 30, halfway up the 60 steps.
        Camera.Parameters params = device.getParameters();
        params.set("max-zoom", 60);
        params.set("zoom-supported", "true");
        device.setParameters(params);
        camera.mZoomSlider.setProgress(500);
        assertEquals(30, device.getParameters().getZoom());

        // A second tap on the controls button closes the bar with the same animation, leaving
        // height 0 and the zoom slider gone.
        camera.mControlsButton.performClick();
        host.waitSeconds(0.5);
        assertEquals(0, camera.mControlsBar.getHeight());
        assertEquals(View.GONE, camera.mZoomSlider.getVisibility());
    }

    @Test
    public void warningsFollowRotationLockAndBroadcastState() throws Exception {
        final CameraActivity camera = signIn("anna@example.com", "lions2024");
        // The waits of 6 s and 1.5 s give the screen's rotation check time to notice each change
        // of the auto-rotate setting.
        host.autoRotate(false);
        host.waitSeconds(6);
        assertEquals(camera.getString(R.string.orientation_locked_prompt), text(camera, R.id.warning_text));
        assertEquals(View.VISIBLE, camera.mWarningContainer.getVisibility());
        host.autoRotate(true);
        host.waitSeconds(1.5);
        assertTrue(text(camera, R.id.warning_text).contains("license key is invalid"));  // the SDK's error again

        broadcast(camera);
        // While the broadcast runs the window keeps the screen on; ending it clears the flag and
        // shows the connection-issue warning.
        assertTrue((camera.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        camera.getBroadcast().endBroadcast();
        host.settle();
        assertEquals(camera.getString(R.string.connection_issue_warning), text(camera, R.id.warning_text));
        assertEquals(View.VISIBLE, camera.mWarningContainer.getVisibility());
        assertEquals(0, camera.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // the rotation check ends with the screen
        host.click("settings_button");
        host.clickText("Sign out");
        host.autoRotate(false);
        host.waitSeconds(1.5);
        assertFalse(camera.mShowingRotationWarning);
    }

    /** Counts the requests that Android turns down because one is already open. */
    public static class AskingActivity extends Activity {
        int mTurnedDown;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (permissions.length == 0) mTurnedDown++;
        }
    }

    @Test
    public void permissionsNoteAsksOnceWhenConfirmed() {
        // Confirming the note must lead to one request for the two permissions; idle runs the
        // posted request, and mTurnedDown 0 shows no second request overlapped it.
        AskingActivity activity = Robolectric.buildActivity(AskingActivity.class).setup().get();
        new PermissionManager(activity).requestPermissions();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(CAMERA, RECORD_AUDIO), asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(0, activity.mTurnedDown);
    }

    @Test
    public void onboardingShowsOncePerPopupVersion() throws Exception {
        signIn("anna@example.com", "lions2024");  // it showed: signIn left it
        // The shown popup version is stored as a string, so storing one less makes the next launch
        // show the window again.
        assertEquals(String.valueOf(OnboardingPopup.POPUP_VERSION), new KeyValueDB().getValueByKey("onboarding_popup_version"));
        host.restart();
        assertTrue(host.top() instanceof CameraActivity);
        new KeyValueDB().setValueByKey("onboarding_popup_version", String.valueOf(OnboardingPopup.POPUP_VERSION - 1));
        host.restart();
        assertTrue(host.top() instanceof OnboardingPopup);
        CharSequence shown = ((TextView) host.view("text_field")).getText();
        // getSpans counts the StyleSpan ranges over the whole onboarding text; five are expected.
        assertEquals(5, ((android.text.Spanned) shown).getSpans(0, shown.length(), android.text.style.StyleSpan.class).length);
        host.click("exitButton");
        assertTrue(host.top() instanceof CameraActivity);
    }

    @Test
    public void signOutClearsTheSessionAndShowsTheLoginForm() throws Exception {
        CameraActivity camera = signIn("anna@example.com", "lions2024");
        select(camera, 0);
        host.click("settings_button");
        host.clickText("Sign out");
        assertTrue(host.top() instanceof LoginActivity);
        assertEquals(View.VISIBLE, host.view("login_view").getVisibility());
        // Sign out clears both memory and storage: the live source ident becomes null, api_key,
        // ident and livestream are stored as empty strings, and cameraActivity is released, so a
        // restart lands on the login screen.
        assertNull(AppConfig.LIVE_SOURCE.getmIdent());
        assertEquals("", new KeyValueDB().getValueByKey("api_key"));
        assertEquals("", new KeyValueDB().getValueByKey("ident"));
        assertEquals("", new KeyValueDB().getValueByKey("livestream"));
        assertNull(AppConfig.cameraActivity);
        host.restart();
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void pickerShowsTheErrorWindowWhenConnectingFails() throws Exception {
        final CameraActivity camera = signIn("anna@example.com", "lions2024");
        // The row is picked before the backend stops, so only the connect request fails.
        host.row("livestream_listview", 0);
        backend.stop();
        host.click("select_livestream_button");
        await(() -> host.top() instanceof SolidErrorHandler);
        // On failure the picker stays open, and neither the live source nor storage keeps a
        // livestream.
        assertTrue(camera.mLivestreamSelectionPop.isOpen());
        assertNull(AppConfig.LIVE_SOURCE.getmLivestream());
        assertEquals("", new KeyValueDB().getValueByKey("livestream"));
    }
}

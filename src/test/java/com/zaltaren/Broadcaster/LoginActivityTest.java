/*
 * Drives the sign-in screen as a user would, typing into fields and clicking buttons through the
 * host. It then checks what the screen prints, what KeyValueDB saved and which live sources the
 * backend registered. launchApp rebuilds the host, and JUnit runs it after AppTest.startDevice, so
 * the printed screen goes to mScreen rather than standard output. The waits use AppTest.waitFor
 * and give up after 10 s, leaving the assertions to fail on whatever state was reached.
 */
package com.zaltaren.Broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.zaltaren.Broadcaster.api.ApiEndpoint;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.config.KeyValueDB;
import com.zaltaren.Broadcaster.config.SolidErrorHandler;
import com.zaltaren.Broadcaster.controllers.CameraActivity;
import com.zaltaren.Broadcaster.controllers.OnboardingPopup;
import com.zaltaren.Broadcaster.models.LiveSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;
import standin.host.Host;

/** The login screen, through LoginActivity as a person uses it. */
public class LoginActivityTest extends AppTest {
    private final ByteArrayOutputStream mScreen = new ByteArrayOutputStream();

    @Before
    public void launchApp() {
        AppConfig.setEnvironment(AppConfig.ENVIRONMENT.PRODUCTION);
        // Auto-flush puts each printed line into mScreen at once, so a read right after
        // host.screen sees all of it.
        host = new Host(new PrintStream(mScreen, true));
        host.launch();
        host.settle();
    }

    /** What `screen` prints now. */
    private String shows() {
        // Resetting first keeps earlier screens' text out of the result.
        mScreen.reset();
        host.screen();
        return mScreen.toString();
    }

    private void signIn(String email, String password) {
        host.type("email_field", email);
        host.type("password_field", password);
        host.click("email_sign_in_button");
    }

    /** Waits for the camera screen, closes the first-time onboarding and the permissions note, and tells what it shows. */
    private String cameraScreen() throws InterruptedException {
        // The onboarding popup shows only on a first sign-in and the permissions note only as a
        // dialog, so both closes are conditional; the screen must then belong to CameraActivity,
        // with its text as the failure message.
        waitFor(() -> host.top() instanceof OnboardingPopup || host.top() instanceof CameraActivity);
        if (host.top() instanceof OnboardingPopup) host.click("exitButton");
        if (shows().contains("-- dialog:")) host.clickText("OK");  // the permissions note
        String screen = shows();
        assertTrue(screen, host.top() instanceof CameraActivity);
        return screen;
    }

    private String errorWindow() throws InterruptedException {
        waitFor(() -> host.top() instanceof SolidErrorHandler);
        return shows();
    }

    private String formShows() throws InterruptedException {
        // The form fades in, so the wait is for full opacity and not just for LoginActivity on
        // top; the assertion repeats the check in case the wait ran out.
        waitFor(() -> host.top() instanceof LoginActivity && host.view("login_view").getAlpha() == 1f);
        assertEquals(1f, host.view("login_view").getAlpha(), 0f);
        return shows();
    }

    private JsonObject liveSourceOf(String channel) {
        for (JsonObject source : backend.liveSources()) {
            // First source on the channel, or null when there is none.
            if (source.get("channel").getAsString().equals(channel)) return source;
        }
        return null;
    }

    @Test
    public void emailSignInOpensTheCameraScreenWithTheSavedSession() throws Exception {
        signIn("anna@example.com", "lions2024");
        assertTrue(cameraScreen().contains("Lions FC"));
        JsonObject source = liveSourceOf("lions.broadcast.example");
        // The registered source carries this device's id, and its stream name is the one now in
        // AppConfig.LIVE_SOURCE.
        assertEquals(AppConfig.android_id, source.get("device_id").getAsString());
        assertEquals(source.get("stream_name").getAsString(), AppConfig.LIVE_SOURCE.getmStreamName());
        KeyValueDB saved = new KeyValueDB();
        assertEquals("true", saved.getValueByKey("logged_in"));
        assertEquals("lions.broadcast.example", saved.getValueByKey("domain"));
        assertEquals("Lions FC", saved.getValueByKey("channel_name"));
        assertFalse(saved.getValueByKey("api_key").isEmpty());
        assertTrue(saved.getValueByKey("stream_settings").contains("\"high\""));
        assertTrue(saved.getValueByKey("bitrate_settings").contains("max_bitrate"));
    }

    @Test
    public void prefixesSignInOnTheDevelopmentAndStagingHosts() throws Exception {
        // The prefix before the bar selects the development environment, which AppConfig then
        // reports.
        signIn("stdev|dora@example.com", "devhawks1");
        assertTrue(cameraScreen().contains("Hawks (dev)"));
        assertEquals(AppConfig.ENVIRONMENT.DEVELOPMENT, AppConfig.getEnvironment());
        waitFor(() -> shows().contains("[Sign out]"));
        // Signing out returns to the form, where the staging prefix signs a second account in;
        // each sign-in registers its own live source, two in all.
        host.clickText("Sign out");
        waitFor(() -> host.top() instanceof LoginActivity);
        signIn("ststage|erik@example.com", "stageowls1");
        assertTrue(cameraScreen().contains("Owls (stage)"));
        assertEquals("STAGING", new KeyValueDB().getValueByKey("environment"));
        assertEquals(2, backend.liveSources().size());
        assertTrue(liveSourceOf("hawks.broadcast-dev.example") != null && liveSourceOf("owls.broadcast-stage.example") != null);
    }

    @Test
    public void pickChannelDialogListsChannelsCancelsAndSignsInThere() throws Exception {
        signIn("ben@example.com", "twoclubs9");
        waitFor(() -> shows().contains("Pick a channel"));
        assertTrue(shows().contains("Lions FC tv.lionsfc.example"));
        assertTrue(shows().contains("Eagles Handball tv.eagles.example"));
        // Back closes the channel list without signing in; clicking the button again with the
        // fields still filled reopens it.
        host.back();
        assertTrue(formShows().contains("[Sign in]"));
        host.click("email_sign_in_button");
        waitFor(() -> shows().contains("Pick a channel"));
        // Row 1 is the second channel listed, and only that channel gets a live source.
        host.row("android:id/select_dialog_listview", 1);
        assertTrue(cameraScreen().contains("Eagles Handball"));
        assertEquals(1, backend.liveSources().size());
        assertEquals("eagles.broadcast.example", backend.liveSources().get(0).get("channel").getAsString());
    }

    @Test
    public void formChecksMarkFieldsAndServerRefusalsOpenTheErrorWindow() throws Exception {
        // With empty fields nothing is sent: the email field is marked as required.
        host.click("email_sign_in_button");
        assertTrue(formShows().contains("(Email)]  <- This field is required"));
        signIn("anna.example.com", "abcd");
        String form = formShows();
        assertTrue(form.contains("[anna.example.com]  <- This email address is invalid"));
        assertTrue(form.contains("[abcd]  <- This password is too short"));
        // A wrong password and an account without broadcast rights are both refused by the server,
        // each opening the error window with its own title; closing it keeps the typed email, and
        // no live source is registered.
        signIn("anna@example.com", "lions2025");
        assertTrue(errorWindow().contains("Authentication error"));
        host.click("exitButton");
        signIn("carl@example.com", "viewer123");
        assertTrue(errorWindow().contains("Permission Error"));
        host.click("exitButton");
        assertTrue(formShows().contains("[carl@example.com]"));
        assertTrue(backend.liveSources().isEmpty());
    }

    @Test
    public void facebookSignInOpensTheCameraScreen() throws Exception {
        host.clickText("Continue with Facebook");
        assertTrue(cameraScreen().contains("Eagles Handball"));
        assertEquals("eagles.broadcast.example", new KeyValueDB().getValueByKey("domain"));
        assertTrue(liveSourceOf("eagles.broadcast.example") != null);
    }

    @Test
    public void forgotPasswordSendsTheResetAndTheFormReturns() throws Exception {
        host.click("forgot_password_button");
        assertEquals(View.VISIBLE, host.view("forgot_password_view").getVisibility());
        host.type("forgot_password_email_field", "ststage|erik@example.com");
        host.click("submit_forgot_password_button");
        assertTrue(errorWindow().contains("Success! If your email exists"));
        List<JsonObject> resets = backend.resetRequests();
        // The recorded request has the prefix stripped from the email, the environment given as
        // its host name, and the account marked as known.
        assertEquals("{\"email\":\"erik@example.com\",\"environment\":\"broadcast-stage.example\",\"known\":true}",
                resets.get(0).toString());
        host.click("exitButton");
        assertTrue(formShows().contains("[Sign in]"));
        assertEquals(View.GONE, host.view("forgot_password_view").getVisibility());
    }

    @Test
    public void savedSessionSkipsTheFormAndAFailedFetchClearsIt() throws Exception {
        signIn("anna@example.com", "lions2024");
        cameraScreen();
        // a new process: nothing in memory, the saved session kept
        AppConfig.LIVE_SOURCE = new LiveSource();
        AppConfig.API_ENDPOINT = new ApiEndpoint();
        // Fresh statics plus a restart act as a new process: the saved session alone brings back
        // the camera screen, with the licence key the backend holds for this source.
        host.restart();
        assertTrue(cameraScreen().contains("Lions FC"));
        assertEquals("licence-on-file-lions", AppConfig.LIVE_SOURCE.getmGoCoderLicenseKey());
        assertEquals(1, backend.liveSources().size());
        // the backend forgets the session's key: the fetch fails
        backend.stop();
        // A backend started again from its data file no longer knows the session's key, so the
        // fetch on restart fails, the form returns, and the saved login flag and key are cleared.
        backend = Backend.start(Paths.get("stubs/run/data/backend.json"), Paths.get("target/tls/server.p12"));
        AppConfig.LIVE_SOURCE = new LiveSource();
        AppConfig.API_ENDPOINT = new ApiEndpoint();
        host.restart();
        waitFor(() -> host.view("login_view").getAlpha() == 1f);
        assertTrue(formShows().contains("[Sign in]"));
        assertEquals("false", new KeyValueDB().getValueByKey("logged_in"));
        assertEquals("", new KeyValueDB().getValueByKey("api_key"));
    }

    @Test
    public void errorWindowTitlesAndTextsExitAndNoDescription() throws Exception {
        // Each row gives the code, the description sent, and the title and text the window must
        // show; only the 200 row shows the description it was sent, while the others show fixed
        // texts for their codes, 500 included.
        String[][] cases = {
            {"200", "Done.", "Success!", "Done."},
            {"401", "", "Authentication error", "Could not log in.  Please review your username and password."},
            {"418", "", "Permission Error", "You don't have broadcast access on this user account."},
            {"404", "", "Unknown Error", "Unknown error occured."},
            {"-1009", "", "No internet connection", "You have no connection to the internet"},
            {"500", "x", "Unknown Error", "Unknown error occurred."},
        };
        for (String[] c : cases) {
            RuntimeEnvironment.getApplication().startActivity(errorIntent(Integer.parseInt(c[0]), c[1]));
            host.settle();
            String window = shows();
            // Title and text print as consecutive lines indented by three spaces; the code and
            // window text form the failure message.
            assertTrue(c[0] + ": " + window, window.contains("   " + c[2] + "\n   " + c[3]));
            host.click("exitButton");
            assertTrue(host.top() instanceof LoginActivity);
        }
        // no description, or no code: it closes at once
        assertTrue(Robolectric.buildActivity(SolidErrorHandler.class, errorIntent(401, null)).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(SolidErrorHandler.class, errorIntent(0, "Something")).setup().get().isFinishing());
    }

    /** The error window's intent as LoginActivity makes it. */
    private static Intent errorIntent(int code, String description) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SolidErrorHandler.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("error_code", code);
        // A null description leaves the extra out entirely, which is how the no-description case
        // is built.
        return description == null ? intent : intent.putExtra("error_desc", description);
    }
}

/*
 * Signs a user in, either with an email and password or through the Facebook login button, and
 * opens CameraActivity once the account and its live source are ready. Each path runs a chain of
 * AsyncTask subclasses. An auth task trades the credentials for an app token and user id.
 * UserLoginTask trades those for an API key, or for a channel list the user picks from.
 * GetLivesourceTask then loads the live-source settings before the camera screen starts. The tasks
 * reach the activity only through a WeakReference and store their results in the shared AppConfig
 * state, while the activity's task fields mark which steps are in flight.
 */
package com.zaltaren.Broadcaster;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.config.SolidErrorHandler;
import com.zaltaren.Broadcaster.controllers.CameraActivity;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Self reference for nested anonymous callbacks, where this would mean the callback object;
     * the Graph request callback stores its new auth task through it.
     */
    private LoginActivity ctx = this;
    // UI references.
    private AutoCompleteTextView mEmailView;
    /**
     * Receives the results that onActivityResult forwards, which is how the login button's
     * registered FacebookCallback gets called.
     */
    private CallbackManager mFBCallbackManager;
    /**
     * Token from the latest Facebook login; its user id is sent to UserAuthFacebookTask as the
     * account's Facebook uid.
     */
    private AccessToken mUserAccessToken;
    private EditText mPasswordView;
    private ProgressBar mProgressBar;
    private Button mBackToLoginButton;
    /**
     * First-stage login task; while it or mAuthTask is non-null, attemptLogin returns without
     * starting another attempt.
     */
    private UserLoginTask mLoginTask = null;
    /**
     * Second-stage login against one channel hostname, started from UserLoginTask; both login
     * fields are nulled together when a login task ends.
     */
    private UserLoginTask mLoginUserToDomainTask = null;

    private UserAuthFacebookTask mAuthFacebookTask = null;
    private UserAuthTask mAuthTask = null;
    private RelativeLayout mMainLayout;
    private TextView mVersionlabel;
    /**
     * Set when a successful login starts loading the live source, so onDestroy can cancel it.
     */
    private GetLivesourceTask mGetLivesourceTask;
    private LoginButton mFacebookLogin;
    /**
     * The login form and the forgot-password form below overlap, and the show and hide methods
     * swap their alpha and visibility.
     */
    private RelativeLayout mLoginView;
    private RelativeLayout mForgotPasswordView;
    /**
     * Login Activity Start.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        {
            // Marks the device as a tablet when a portrait screen is at least 700dp wide or a
            // landscape one at least 950dp; e.g. 800dp in portrait counts, 900dp in landscape does
            // not. This block can set the flag to true but never back to false.
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT){
                if(config.screenWidthDp >= 700) {
                    ZaltarenBroadcasterApp.setIsTablet(true);
                }
            }
            else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if(config.screenWidthDp >= 950) {
                    ZaltarenBroadcasterApp.setIsTablet(true);
                }
            }
            // Tablets may rotate freely on this screen, while phones are locked to portrait.
            if (ZaltarenBroadcasterApp.deviceIsTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        mFBCallbackManager = CallbackManager.Factory.create();
        mFacebookLogin = (LoginButton) findViewById(R.id.facebook_login_button);
        // The email permission is requested because the profile's email is what
        // UserAuthFacebookTask sends to the backend.
        mFacebookLogin.setPermissions("email");
        mFacebookLogin.registerCallback(mFBCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                System.out.println("User logged in with Facebook");
                // Hides the form and shows the progress bar while the profile request and backend
                // auth run.
                hideLoginScreen();
                System.out.println(loginResult.getRecentlyGrantedPermissions());
                mUserAccessToken = loginResult.getAccessToken();
                System.out.println(mUserAccessToken.getUserId());

                // Fetches the logged-in user's profile with the fields set below; the callback
                // runs when the Graph response arrives and starts the backend auth from there.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                try {
                                    AutoCompleteTextView temp = (AutoCompleteTextView) findViewById(R.id.email_field);
                                    System.out.println(temp.getText().toString() + " SAS");

                                    checkEmailForDomain(temp.getText().toString());
                                    switch (temp.getText().toString()) {
                                        case "stdev|":AppConfig.setEnvironment(AppConfig.ENVIRONMENT.DEVELOPMENT);
                                            break;
                                        case "ststage|":AppConfig.setEnvironment(AppConfig.ENVIRONMENT.STAGING);
                                            break;
                                        default:AppConfig.setEnvironment(AppConfig.ENVIRONMENT.PRODUCTION);
                                            break;
                                    }
                                    // The email sent comes from the Facebook profile, not from the
                                    // field. getString throws when the profile has no email, which
                                    // lands in the catch: the form returns and SolidErrorHandler
                                    // opens with code -1.
                                    ctx.mAuthFacebookTask = new UserAuthFacebookTask(AppConfig.getDomain(), object.getString("email"), mUserAccessToken.getUserId(), ctx);
                                    ctx.mAuthFacebookTask.execute((Void) null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showLoginScreen();
                                    Intent errorIntent= new Intent(ctx, SolidErrorHandler.class);
                                    errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    errorIntent.putExtra("error_code", -1);
                                    errorIntent.putExtra("error_desc", "");
                                    startActivity(errorIntent);
                                }
                                // Runs after both the success path and the catch, logging out of
                                // the SDK session so the button returns to its logged-out state.
                                // The backend auth already holds copies of the email and uid it
                                // needs.
                                LoginManager.getInstance().logOut();

                            }
                        });
                Bundle parameters = new Bundle();
                // Comma-separated Graph fields; only email is read in the callback above.
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Cancelling leaves the form as it was; nothing was hidden yet at this point.
                System.out.println("User cancelled Facebook login");
            }

            @Override
            public void onError(FacebookException exception) {
                // A failed SDK login is only logged; no error screen is shown.
                System.out.println("User failed Facebook login");
            }
        });
        // Runs before onResume reads isLoggedIn and the API key.
        AppConfig.API_ENDPOINT.syncWithSavedData(); //sync shared preferences with the data we have in memory


        // Setting up the different views in the application

        mEmailView = (AutoCompleteTextView) findViewById(R.id.email_field);

        mPasswordView = (EditText) findViewById(R.id.password_field);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is the id an Enter key press arrives with, so both the keyboard's Done
                // action and Enter submit. The keyboard is hidden first so it doesn't cover the
                // progress view, and returning true consumes the event.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.login_progress);
        mLoginView = (RelativeLayout) findViewById(R.id.login_view);
        mForgotPasswordView = (RelativeLayout) findViewById(R.id.forgot_password_view);
        mMainLayout = (RelativeLayout) findViewById(R.id.mainViewGroup);
        mVersionlabel = (TextView) findViewById(R.id.version_label);

        Button mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        hideLoginScreen(); //Lets start without showing the available views, until login request is set
        mBackToLoginButton=(Button) findViewById(R.id.back_to_login_button);
        mBackToLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginScreen();
            }
        });
        Button mGoToForgotPasswordButton=(Button) findViewById(R.id.forgot_password_button);
        mGoToForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForgotPasswordView();
            }
        });
        Button mSubmitForgotPasswordButton=(Button) findViewById(R.id.submit_forgot_password_button);
        // Final copy of this for the listener below; ResetPasswordTask holds it only through a
        // WeakReference.
        final LoginActivity activity = this;
        mSubmitForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AutoCompleteTextView temp = (AutoCompleteTextView) findViewById(R.id.forgot_password_email_field);
                // Only index 1 of the split is sent, the address without any "prefix|". The split
                // also sets AppConfig's environment as a side effect. The form is hidden while the
                // request runs, and ResetPasswordTask shows one of the forms again when it ends.
                new ResetPasswordTask(checkEmailForDomain(temp.getText().toString())[1],activity).execute();
                hideLoginScreen();
            }
        });
        mVersionlabel.setText("Version: 1.2.41");



    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("--> onResume()");
        // A saved login with an API key skips the forms. If the live source has no license key
        // yet, it is fetched first. GetLivesourceTask then either opens the camera or clears the
        // saved data and shows the form.
        if(AppConfig.API_ENDPOINT.isLoggedIn() && AppConfig.API_ENDPOINT.getApikey() != null) { //User is already logged in, lets log in!
            System.out.println("-----------");
            mFacebookLogin.invalidate();
            if(AppConfig.LIVE_SOURCE.getmGoCoderLicenseKey() == null) {
                // The thread-pool executor lets this fetch run in parallel instead of waiting
                // behind other AsyncTasks on the default serial executor.
                new GetLivesourceTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                showVideoView();
                finish();
            }
        }
        else
        {
            showLoginScreen(); //No saved data on login, or user apikey / token, we must show login screen
        }
    }

    /**
     * Validates the form and starts UserAuthTask. It returns at once while an auth or login task
     * is in flight, so repeated taps or Enter presses don't start parallel login chains.
     */
    private void attemptLogin() {
        if (mAuthTask != null || mLoginTask != null) {
            return;
        }
        // The form is hidden before validation, and the failing branch below calls showLoginScreen
        // to bring it back.
        hideLoginScreen();
        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // An empty password passes this check and is sent as is. A non-empty one needs more than 4
        // characters; e.g. "abcd" is rejected and "abcde" accepted.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            showLoginScreen();
        } else {

            // The split runs before AppConfig.getDomain() is read and sets the environment as a
            // side effect. Only index 1, the bare address, is sent.
            String[] splitEmail = checkEmailForDomain(email);
            mAuthTask = new UserAuthTask(AppConfig.getDomain(), splitEmail[1], password, this);
            mAuthTask.execute((Void) null);
        }
    }

    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        // More than 4 characters is required, so 5 is the shortest accepted length.
        return password.length() > 4;
    }

    /**
     * Wrapped in runOnUiThread so callers on any thread can use it. It fades the login form in and
     * the progress bar out, and it hides the forgot-password form.
     */
    private void showLoginScreen() {
        System.out.println("Showing login screen");
        runOnUiThread(new Runnable() {
            public void run() {
                mLoginView.animate().alpha(1.0f).setDuration(500);
                mLoginView.setVisibility(View.VISIBLE);
                mForgotPasswordView.setVisibility(View.GONE);
                mProgressBar.animate().alpha(0.0f).setDuration(200);
                mForgotPasswordView.animate().alpha(0.0f).setDuration(500);
            }
        });
    }

    /**
     * Only alpha changes here, and visibility is left as it was, so showLoginScreen brings the
     * form back with a fade. Posted to the UI thread like showLoginScreen.
     */
    private void hideLoginScreen() {
        System.out.println("Hiding login screen");
        runOnUiThread(new Runnable() {
            public void run() {
                mLoginView.animate().alpha(0.0f).setDuration(200);
                mProgressBar.animate().alpha(1.0f).setDuration(200);
                mForgotPasswordView.animate().alpha(0.0f).setDuration(200);
            }
        });
    }

    /**
     * Touches views directly without runOnUiThread, so it must be called on the UI thread, as the
     * click listener and ResetPasswordTask.onPostExecute do.
     */
    private void showForgotPasswordView() {
        System.out.println("Showing forgot password screen");
        mLoginView.animate().alpha(0.0f).setDuration(500);
        mLoginView.setVisibility(View.GONE);
        mForgotPasswordView.setVisibility(View.VISIBLE);
        mProgressBar.animate().alpha(0.0f).setDuration(200);
        mForgotPasswordView.animate().alpha(1.0f).setDuration(500);
    }

    private void showVideoView() {
        Intent videoView = new Intent(LoginActivity.this,CameraActivity.class);
        startActivity(videoView);
        // Finishing this activity removes it from the back stack, so Back on the camera screen
        // does not return to the login form.
        finish();
    }

    private String[] checkEmailForDomain(String email) {
        // The bar is escaped because split takes a regex, where an unescaped '|' means
        // alternation.
        String[] parts = email.split("\\|");
        String[] splitEmail = {"",""};
        System.out.println();
        if (parts.length == 2) {
            splitEmail[1] = parts[1];
            switch (parts[0]) {
                case "ststage":
                    AppConfig.setEnvironment(AppConfig.ENVIRONMENT.STAGING);
                    break;
                case "stdev":
                    AppConfig.setEnvironment(AppConfig.ENVIRONMENT.DEVELOPMENT);
                    break;
                default:
                    AppConfig.setEnvironment(AppConfig.ENVIRONMENT.PRODUCTION);
                    break;
            }
        } else {
            splitEmail[1] = parts[0];
            splitEmail[0] = "solidtango.com";
            AppConfig.setEnvironment(AppConfig.ENVIRONMENT.PRODUCTION);
        }
        return splitEmail;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding here lets the Facebook SDK finish the login started by the button and call
        // the callback registered in onCreate.
        mFBCallbackManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) stops each task that is still set, interrupting its worker thread if it is
        // running. That task's onCancelled then runs instead of onPostExecute, so no UI step
        // follows on a destroyed activity.
        super.onDestroy();
        if(mGetLivesourceTask != null) {
            mGetLivesourceTask.cancel(true);
        }
        if(mLoginUserToDomainTask != null) {
            mLoginUserToDomainTask.cancel(true);
        }
        if(mAuthTask != null) {
            mAuthTask.cancel(true);
        }
        if(mAuthFacebookTask != null) {
            mAuthFacebookTask.cancel(true);
        }
        if(mLoginTask != null) {
            mLoginTask.cancel(true);
        }
    }

    /**
     * Sends a password-reset request for the bare address. Either outcome is reported through
     * SolidErrorHandler: a non-200 status returns to the forgot-password form and passes the
     * status as the error code, while 200 returns to the login form with a success message.
     */
    public static class ResetPasswordTask extends AsyncTask<Void, Void, Pair<Integer, String>> {

        private String mEmail = "";
        WeakReference<LoginActivity> activityReference;
        ResetPasswordTask(String email, LoginActivity ctx) {
            activityReference = new WeakReference<>(ctx);
            mEmail = email;
        }

        @Override
        protected Pair<Integer, String> doInBackground(Void... params) {
            // Runs on the worker thread. The pair's first value is the status that onPostExecute
            // compares with 200.
            return AppConfig.API_ENDPOINT.authEndpoint.resetPassword(this.mEmail);
        }

        @Override
        protected void onPostExecute(final Pair<Integer, String> integerStringPair) {

            LoginActivity context = activityReference.get();
            // The task holds the activity only weakly, so once it is collected the result is
            // dropped and no screen is opened.
            if (context == null) return; //The activity is gone
            if (integerStringPair.first != 200) {
                context.showForgotPasswordView();
                Intent errorIntent= new Intent(context, SolidErrorHandler.class);
                errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                errorIntent.putExtra("error_code", integerStringPair.first);
                errorIntent.putExtra("error_desc", "");
                context.startActivity(errorIntent);
            } else  //Reset request successful, back to login view
            {
                context.showLoginScreen();
                Intent errorIntent= new Intent(context, SolidErrorHandler.class);
                errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                errorIntent.putExtra("error_code", integerStringPair.first);
                errorIntent.putExtra("error_desc", "Success! If your email exists, you should have a mail with instructions on how to reset your password in your inbox soon!");
                context.startActivity(errorIntent);
            }
        }
    }
    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public static class UserLoginTask extends AsyncTask<Void, Void, Integer> {

        /**
         * mAppToken and mUserId come from an auth task. They are reused unchanged when the login
         * is repeated against a channel hostname.
         */
        private final int mUserId;
        private final String mAppToken;
        /**
         * Domain for this request: the first stage gets the auth task's domain, and a second stage
         * gets a channel hostname.
         */
        private String mDomainToUse = "";
        WeakReference<LoginActivity> activityReference;
        UserLoginTask(String env, String apptoken, int id, LoginActivity ctx) {
            mDomainToUse = env;
            mAppToken = apptoken;
            mUserId = id;
            activityReference = new WeakReference<>(ctx);
            System.out.println("Environment: " + mDomainToUse + " UserId: " + mUserId);
            System.out.println("--> UserLoginTask()");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            LoginActivity context = activityReference.get();
            Pair<Integer, String> response = AppConfig.API_ENDPOINT.authEndpoint.login(mDomainToUse, mAppToken, mUserId);
            System.out.println("--> UserLoginTask.doInBackground() response " +
                    String.valueOf(response.first));
            Integer returnValue = -1; //Default: response not understood
            // Result codes read by onPostExecute: 1 means the API key is stored, 2 means a channel
            // list is stored for the user to choose from, 0 means a second-stage task took over,
            // -5012 means an empty body, and -1 means the body could not be used. Statuses other
            // than 200 or 201 are returned unchanged as the error code.
            switch (response.first) {
                case 200:
                case 201:  //Handle response 201 ( update existing user (back-field) or reactive user, same process as normal login
                    if(response.second.isEmpty()) {
                        returnValue = -5012;
                        break;
                    }
                    // The first non-blank character picks the format: '[' is a list of channels
                    // the user belongs to, and '{' is a direct login reply carrying the API key.
                    if (response.second.trim().charAt(0) == '[') { // Response valid, and contains an array (user belongs to multiple channels)
                        try {
                            JSONArray tempArr = new JSONArray(response.second);
                            // With one channel, the login is repeated straight against its
                            // hostname without asking, and its domain and name are stored in
                            // AppConfig.
                            if (tempArr.length() == 1) {  //Now perform the same request, to the specific channel
                                System.out.println("Making another request to channel domain..");
                                context.mLoginUserToDomainTask = null;
                                context.mLoginUserToDomainTask = new UserLoginTask(tempArr.getJSONObject(0).getString("hostname"), mAppToken, mUserId, context);
                                context.mLoginUserToDomainTask.execute((Void) null);
                                AppConfig.API_ENDPOINT.setDomain(tempArr.getJSONObject(0).getString("hostname"));
                                AppConfig.API_ENDPOINT.setChannelName(tempArr.getJSONObject(0).getString("name"));
                                returnValue = 0; //The login continues in the task for the channel domain
                            } else { //The user belongs to multiple domains
                                // With several channels, the list is stored so onPostExecute can
                                // build the picker dialog from it.
                                AppConfig.API_ENDPOINT.setDomainList(tempArr);
                                returnValue = 2;
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    } else if (response.second.trim().charAt(0) == '{') {
                        try {
                            JSONObject tempObj = new JSONObject(response.second);
                            // An object without "api_key" leaves -1, which is reported as a failed
                            // login. If stream_settings or bitrate_settings is missing,
                            // getJSONObject throws into the catch after the key was already
                            // stored, and the result also stays -1.
                            if (tempObj.has("api_key")) { //Response valid, successful login
                                AppConfig.API_ENDPOINT.setApiKey(tempObj.getString("api_key"));
                                AppConfig.API_ENDPOINT.setmStreamSettings(tempObj.getJSONObject("stream_settings"));
                                AppConfig.API_ENDPOINT.setBitrateSettings(tempObj.getJSONObject("bitrate_settings"));
                                returnValue = 1;
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    returnValue = response.first; //Return whatever error code from server
                    break;
            }
            return returnValue;
        }

        @Override
        protected void onPostExecute(Integer status) {
            System.out.println("----> onPostExecute()");
            LoginActivity context = activityReference.get();
            if (context == null) return; //The activity is gone
            switch (status) {
                case 1: //Users request successful, redirect to video view
                    System.out.println("----> User login request successful");
                    // The logged-in flag is set before saveData so both are persisted together; on
                    // a later start, onResume skips the form.
                    AppConfig.API_ENDPOINT.setLoggedIn(true);
                    AppConfig.API_ENDPOINT.saveData();
                    context.mGetLivesourceTask = null;
                    // Starts loading the live source; its onPostExecute opens the camera screen or
                    // clears the saved login.
                    context.mGetLivesourceTask = new GetLivesourceTask(context);
                    context.mGetLivesourceTask.execute();
                    break;
                case 2: //User belongs to multiple domains, ask which one to connect to

                    System.out.println("----> Request successful, returned multiple channels");
                    final JSONArray domainList = AppConfig.API_ENDPOINT.getDomainList();
                    CharSequence[] desc = new CharSequence[domainList.length()];
                    if (domainList != null) {
                        try {
                            for (int i = 0; i < domainList.length(); i++) {
                                // Each picker item shows the channel name above its display
                                // hostname.
                                desc[i] = domainList.getJSONObject(i).getString("name") + "\n" + domainList.getJSONObject(i).getString("display_hostname");
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }

                    }

                    // Picking an item starts a second-stage login to that hostname with the same
                    // token and user id, and stores the chosen domain and channel name.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ErrorAlert);
                    builder.setTitle("Pick a channel");
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            context.showLoginScreen();  //In case user hits back button, and image is still visible, this line removes it
                        }
                    });
                    builder.setItems(desc, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                context.mLoginUserToDomainTask = new UserLoginTask(domainList.getJSONObject(which).getString("hostname"), mAppToken, mUserId, context);
                                context.mLoginUserToDomainTask.execute((Void) null);
                                AppConfig.API_ENDPOINT.setDomain(domainList.getJSONObject(which).getString("hostname"));
                                AppConfig.API_ENDPOINT.setChannelName(domainList.getJSONObject(which).getString("name"));
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();

                    break;

                case 0: //The login continues in the task for the channel domain, which clears the task references when it ends
                    return;
                default: //Anything else is failed request
                    // Any other status, including -1, -5012 and server errors, returns the form
                    // and shows the code on the error screen.
                    System.out.println("----> Request failed");
                    System.out.println("----> " + status);
                    context.showLoginScreen();
                    Intent errorIntent= new Intent(context, SolidErrorHandler.class);
                    errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    errorIntent.putExtra("error_code", status);
                    errorIntent.putExtra("error_desc", "");
                    context.startActivity(errorIntent);
                    break;
            }
            // Reached for outcomes 1, 2 and failures. Clearing both markers lets attemptLogin
            // start a new attempt, while outcome 0 returns early and leaves them to the
            // second-stage task.
            context.mLoginTask = null;
            context.mLoginUserToDomainTask = null;
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel, for example from onDestroy, and clears
            // the markers if the activity still exists.
            System.out.println("----> onCancelled()");
            LoginActivity context = activityReference.get();
            if (context == null) return; //The activity is gone
            context.mLoginTask = null;
            context.mLoginUserToDomainTask = null;
        }

    }

    /**
     * Exchanges the Facebook profile email and Facebook user id for an app token and user id, then
     * hands them to a UserLoginTask on the same domain. Only a 201 whose JSON body holds api_key
     * and user_id counts as success (1). An empty body gives -5012 and a parse failure -1, and any
     * other status passes through as the error code.
     */
    public static class UserAuthFacebookTask extends AsyncTask<Void, Void, Integer> {

        private final String mEmail;
        private String mDomainToUse;
        private final String mUid;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        private String mAppToken = null;
        private int mUserId = 0;
        WeakReference<LoginActivity> activityReference;
        UserAuthFacebookTask(String env, String email, String uid, LoginActivity ctx) {
            mDomainToUse = env;
            mEmail = email;
            mUid = uid;
            activityReference = new WeakReference<>(ctx);
            System.out.println("Environment: " + mDomainToUse + " email: " + mEmail + " uid: " + mUid);
            System.out.println("--> UserAuthFacebookTask()");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Network call on the worker thread; the pair's first value is the status switched on
            // below.
            Pair<Integer, String> response = AppConfig.API_ENDPOINT.authEndpoint.auth_facebook(mDomainToUse, mEmail, mUid);
            System.out.println(String.valueOf(response.first));
            Integer returnValue = -1; //Default if request don't get correctly processed
            switch (response.first) {
                case 201:
                    //Here the user is created, and we have operation was successful,
                    //we got an Api key as well, and user id
                    if(response.second.isEmpty()) {
                        returnValue = -5012;
                        break;
                    }
                    try {
                        JSONObject jsonResponse = new JSONObject(response.second);
                        System.out.println("GOT A RESPONSE");
                        mAppToken = jsonResponse.getString("api_key");
                        mUserId = jsonResponse.getInt("user_id");
                        returnValue = 1;
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
                default:
                    returnValue = response.first; //Return whatever we got from the server
                    break;
            }
            return returnValue;
        }

        @Override
        protected void onPostExecute(Integer status) {

            System.out.println("----> UserAuthFacebookTask.onPostExecute()");
            LoginActivity context = activityReference.get();
            if (context == null) return; //The activity is gone
            if (status == 1) {
                System.out.println("----> User auth facebook request successful");
                // Passes the auth step to UserLoginTask. mLoginTask now marks the running chain,
                // and mAuthFacebookTask is cleared below.
                context.mLoginTask = new UserLoginTask(mDomainToUse, mAppToken, mUserId, context);
                context.mLoginTask.execute((Void) null);
            } else {
                System.out.println("----> Request failed");
                System.out.println("----> " + status);
                // Restores the form hidden by the Facebook success callback before the error
                // screen opens.
                context.showLoginScreen();
                Intent errorIntent= new Intent(context, SolidErrorHandler.class);
                errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                errorIntent.putExtra("error_code",status);
                errorIntent.putExtra("error_desc", "");
                context.startActivity(errorIntent);
            }
            // Cleared on both branches, so a new Facebook login can start another auth task.
            context.mAuthFacebookTask = null;
            System.out.println("<---- UserAuthFacebookTask.onPostExecute()");
        }

        @Override
        protected void onCancelled() {
            System.out.println("----> UserAuthFacebookTask.onCancelled()");
            LoginActivity context = activityReference.get();
            if (context == null) return; //The activity is gone
            context.mAuthFacebookTask = null;
        }
    }

    /**
     * Same flow as the Facebook auth task, but with email and password; attemptLogin starts it.
     * Success (1) needs a 201 whose JSON body holds api_key and user_id. An empty body gives
     * -5012, a parse failure -1, and other statuses are passed on as the error code.
     */
    public static class UserAuthTask extends AsyncTask<Void, Void, Integer> {

        private final String mEmail;
        private String mDomainToUse;
        private final String mPassword;
        private String mAppToken = null;
        private int mUserId = 0;
        WeakReference<LoginActivity> activityReference;
        UserAuthTask(String env, String email, String password, LoginActivity ctx) {
            mDomainToUse = env;
            mEmail = email;
            mPassword = password;
            activityReference = new WeakReference<>(ctx);
            System.out.println("Environment: " + mDomainToUse + " email: " + mEmail);
            System.out.println("--> UserAuthTask()");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs on the worker thread with the bare address and the password as typed.
            Pair<Integer, String> response = AppConfig.API_ENDPOINT.authEndpoint.auth(mDomainToUse, mEmail, mPassword);
            System.out.println(String.valueOf(response.first));
            Integer returnValue = -1; //Default if request don't get correctly processed
            switch (response.first) {
                case 201:
                    //Here the user is created, and we have operation was successful,
                    //we got an Api key as well, and user id
                    if(response.second.isEmpty()) {
                        returnValue = -5012;
                        break;
                    }
                    try {
                        JSONObject jsonResponse = new JSONObject(response.second);
                        System.out.println("GOT A RESPONSE");
                        mAppToken = jsonResponse.getString("api_key");
                        mUserId = jsonResponse.getInt("user_id");
                        returnValue = 1;
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    break;
                default:
                    returnValue = response.first; //Return whatever we got from the server
                    break;
            }
            return returnValue;
        }

        @Override
        protected void onPostExecute(Integer status) {
            System.out.println("----> UserAuthTask.onPostExecute()");
            LoginActivity context = activityReference.get();
            if (context == null) return; //The activity is gone
            if (status == 1) {
                System.out.println("----> User auth request successful");
                // After success mAuthTask is cleared below, while mLoginTask keeps attemptLogin
                // blocked until the login task ends.
                context.mLoginTask = new UserLoginTask(mDomainToUse, mAppToken, mUserId, context);
                context.mLoginTask.execute((Void) null);
            } else {

                System.out.println("----> Request failed");
                System.out.println("----> " + status);
                // Brings back the form that attemptLogin hid before showing the error.
                context.showLoginScreen();
                Intent errorIntent= new Intent(context, SolidErrorHandler.class);
                errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                errorIntent.putExtra("error_code",status);
                errorIntent.putExtra("error_desc", "");
                context.startActivity(errorIntent);

            }
            context.mAuthTask = null;
            System.out.println("<---- UserAuthTask.onPostExecute()");
        }

        @Override
        protected void onCancelled() {
            System.out.println("----> UserAuthTask.onCancelled()");
            LoginActivity context = activityReference.get();
            if (context == null) return; //The activity is gone
            // Clearing the marker after cancellation lets attemptLogin accept a new attempt if the
            // activity still exists.
            context.mAuthTask = null;
        }
    }

    /**
     * Loads the live-source configuration into AppConfig.LIVE_SOURCE. On success it opens the
     * camera screen. On failure it clears both the saved login and the live-source data, so the
     * next onResume shows the form instead of retrying.
     */
    private static class GetLivesourceTask extends AsyncTask<Void, Void, Boolean>
    {
        private String TAG = GetLivesourceTask.class.getSimpleName();
        WeakReference<LoginActivity> activityReference;
        GetLivesourceTask(LoginActivity ctx){
            System.out.println("GetLivesourceTask Async-request initiated..");
            activityReference = new WeakReference<>(ctx);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Network call on the worker thread. The boolean from updateWithJSON alone decides
            // which branch onPostExecute takes.
            JSONObject mJsonData = AppConfig.API_ENDPOINT.liveSourceEndpoint.setLivesource();
            //do async task for the process of creating a LiveSourceObject with the response JSON string from the server
            return AppConfig.LIVE_SOURCE.updateWithJSON(mJsonData);
        }

        @Override
        protected void onPostExecute(Boolean result){
            LoginActivity context = activityReference.get();
            if (context != null) {
                if (result) {
                    Log.v(TAG, "Get Livesource success!");
                    context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);  //Let the system choose the orientation on the video view
                    context.showVideoView();
                    context.finish();
                } else { //Livesource request didn't succeed, clear the saved data and show the login screen
                    // Clearing the saved data stops onResume from treating the user as logged in
                    // on the next start.
                    AppConfig.API_ENDPOINT.clearData();
                    AppConfig.LIVE_SOURCE.clearData();
                    context.showLoginScreen();
                }
            }
        }
    }
}

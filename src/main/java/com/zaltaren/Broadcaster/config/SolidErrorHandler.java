package com.zaltaren.Broadcaster.config;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zaltaren.Broadcaster.R;

import java.util.Objects;

/**
 * Activity shown as a popup window that displays an error title and description. The error code
 * comes from the "error_code" extra of the launching intent. onCreate reads the extras and either
 * fills the window through throwError or closes at once. throwError maps the code to the displayed
 * text and sizes the window. Every close, whether through the exit button or the early exit, goes
 * through the overridden finish and its fade-out.
 */
public class SolidErrorHandler extends Activity {

    private Button mExitButton;
    private TextView mErrorTitle;
    private TextView mErrorDesc;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.error_window_layout);

        mErrorTitle = (TextView) findViewById(R.id.errorTitle);
        mErrorDesc = (TextView) findViewById(R.id.errorDesc);
        mExitButton = (Button) findViewById(R.id.exitButton);

        // requireNonNull throws when the intent carries no extras at all. A missing code defaults
        // to 0.
        int errorCode = Objects.requireNonNull(getIntent().getExtras()).getInt("error_code", 0);
        // A code of 0 forces "default", so "error_desc" is read only for nonzero codes. A
        // description that is missing, or that is literally "default", also closes the window.
        String errorDesc = errorCode != 0 ? getIntent().getExtras().getString("error_desc", "default") : "default";
        if (!errorDesc.equals("default")) {
            Pair<Integer, String> error = new Pair<>(errorCode, errorDesc);
            throwError(error);
        } else {
            System.out.println("Couldn't find extras. Finishing..");
            finish();
        }


        mExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    private void throwError(Pair<Integer, String> error) {
        System.out.println("--> Opening error dialog.");

        String errorTitle;
        String errorDescription = error.second;

        System.out.println(error.first);
        System.out.println(error.second);

        // Only code 200 shows the passed description. Each other case, including unlisted codes,
        // replaces it with fixed text, and 404 and the default case both use the title "Unknown
        // Error".
        switch (error.first) {
            case 200:
                errorTitle = "Success!";
                break;
            case 401:
                errorTitle = "Authentication error";
                errorDescription = "Could not log in. \nPlease review your username and password.";
                break;
            case 418:
                errorTitle = "Permission Error";
                errorDescription = "You don't have broadcast access on this user account. Please setup one to be able to broadcast.";
                break;
            case 404:
                errorTitle = "Unknown Error";
                errorDescription = "Unknown error occured.";
                break;
            case -1009:
                errorTitle = "No internet connection";
                errorDescription = "You have no connection to the internet";
                break;
            default:
                errorTitle = "Unknown Error";
                errorDescription = "Unknown error occurred.";
                break;
        }
        mErrorTitle.setText(errorTitle);
        mErrorDesc.setText(errorDescription);

        Window dialogWindow = getWindow();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        dialogWindow.setWindowAnimations(R.style.PopupAnimation);
        dialogWindow.setDimAmount(0.4f);
        // The width is 95% of the display width, so a 1080 px wide display gives 1026 px. The
        // height wraps the content.
        dialogWindow.setLayout((int) (size.x * 0.95), WindowManager.LayoutParams.WRAP_CONTENT);

    }

}

/*
 * Launches the app on a freshly prepared device and checks that the sign-in form comes up first,
 * at full opacity and with its email sign-in button visible.
 */
package com.zaltaren.Broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class LauncherTest extends AppTest {
    @Test
    public void launcherOpensTheSignInForm() throws Exception {
        host.launch();
        host.settle();
        assertTrue(host.top() instanceof LoginActivity);
        View form = host.view("login_view");
        assertEquals(View.VISIBLE, form.getVisibility());
        assertEquals(1f, form.getAlpha(), 0f);
        assertEquals(View.VISIBLE, host.view("email_sign_in_button").getVisibility());
    }
}

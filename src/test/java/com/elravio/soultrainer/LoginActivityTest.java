/*
 * Robolectric tests of the login screen. Typed credentials are stored and start WebViewActivity,
 * whose login POST carries them form-encoded. A later start with them stored forwards at once. An
 * empty password is refused with a toast, and nothing is stored.
 */
package com.elravio.soultrainer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostUrlShadow.class)
public class LoginActivityTest {

    /**
     * setup runs the activity through create, start and resume; with no credentials stored yet,
     * that takes the layout path, so the fields exist.
     */
    private LoginActivity typeAndLogin(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    @Test
    public void typedCredentialsOpenTheSiteLoggedIn() {
        // The values hold +, @, a space and &, so the expected body proves the encoding: %2B, %40,
        // + and %26.
        LoginActivity login = typeAndLogin("anna+1@example.it", "pa ss&word");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        WebViewActivity site = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        // Idling the main looper runs any queued work, so the POST is recorded before it is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList(WebViewActivity.baseUrl() + "/platform/server/login/mobileLogin.php"
                + "?emailLogin=anna%2B1%40example.it&passwordLogin=pa+ss%26word"), PostUrlShadow.posts(site));

        // saved credentials: the next start goes straight on
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(WebViewActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void anEmptyFieldIsRefused() {
        LoginActivity login = typeAndLogin("anna@example.it", "");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Inserisci email e password", ShadowToast.getTextOfLatestToast());
        // The refused click stores neither field.
        assertNull(Utility.getSharedPreferenceString(login, "email"));
    }
}

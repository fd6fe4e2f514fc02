/*
 * Drives the login screen under Robolectric against the local course server. It checks which of
 * the screen's two buttons stores the credentials in the "Data" preferences and how each one hands
 * over to MainActivity.
 */
package cc.welneza.ncku.nckucourse_mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void LoginScreenSavesTheAccountOnlyForLogin() throws Exception {
        AppHost Host = new AppHost("stubs/courses.txt");
        Host.Launch();
        // Launch opens the launcher activity and Step starts the activity it asks for, which must
        // be loginActivity with a dialog showing.
        Host.Step();
        assertTrue(Host.Current instanceof loginActivity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        SharedPreferences Data = Host.App.getSharedPreferences("Data", Context.MODE_PRIVATE);

        // LoginOnce keeps the uppercased account only in memory, writes nothing to the
        // preferences, and still starts MainActivity.
        Host.LogIn("f74001234", "ncku1234", R.id.button_LoginOnce);
        assertNull(Data.getString("account", null));
        assertEquals("F74001234", NCKUAccount.account);
        Intent Relaunch = shadowOf(Host.App).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), Relaunch.getComponent().getClassName());

        Host.Start(new Intent(Host.App, loginActivity.class));
        // Login saves the uppercased account and the SHA-256 hex of the password rather than the
        // plain text, then relaunches MainActivity with CLEAR_TOP set.
        Host.LogIn("f74001234", "ncku1234", R.id.button_Login);
        assertEquals("F74001234", Data.getString("account", null));
        assertEquals(EncryptModule.sha256("ncku1234"), Data.getString("password", null));
        Relaunch = shadowOf(Host.App).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), Relaunch.getComponent().getClassName());
        assertTrue((Relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}

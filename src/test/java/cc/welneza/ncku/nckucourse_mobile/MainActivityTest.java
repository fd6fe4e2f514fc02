package cc.welneza.ncku.nckucourse_mobile;

import android.content.SharedPreferences;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String Account = "F74001234";
    private Path Data;
    private AppHost Host;
    private SharedPreferences Prefs;

    @Before
    public void StartServer() throws Exception {
        Data = Files.createTempFile("courses", ".txt");
        Files.copy(Paths.get("stubs/courses.txt"), Data, StandardCopyOption.REPLACE_EXISTING);
        Host = new AppHost(Data.toString());
        Prefs = Host.App.getSharedPreferences("Data", 0);
    }

    /* Launches the app and logs in on its login screen; ends on the feature list */
    private MainActivity SignIn() {
        Host.Launch();
        Host.Step();
        Host.LogIn("f74001234", "ncku1234", R.id.button_Login);
        assertTrue(Host.WaitFor(() -> !Host.Features().isEmpty()));
        return (MainActivity) Host.Current;
    }

    private String SessionOf(String Who) {
        for (java.util.Map.Entry<String, String> Session : Host.Course.Sessions.entrySet())
            if (Session.getValue().equals(Who))
                return Session.getKey();
        return null;
    }

    @Test
    public void SignInAnswers() {
        SignIn();
        assertEquals(Arrays.asList("(選課作業)", "選課", "選課結果", "(查詢)", "課程查詢", "重新登入"), Host.Features());
        assertTrue(Host.Toasts.contains("你已經成功登入！請盡速選課。"));
        assertEquals("PHPSESSID=" + SessionOf(Account), CookieManager.getInstance().getCookie(Host.Server));

        // The account is still signed in on that session when the app starts again: log out, relaunch, sign in anew
        String Before = SessionOf(Account);
        Host.Reset();
        Host.Launch();
        assertTrue(Host.WaitFor(() -> !Host.Features().isEmpty()));
        assertTrue(Host.Toasts.contains("偵測到帳號已經登入，將自動登出後重新登入。"));
        assertTrue(Host.Toasts.contains("準備重新登入！"));
        assertTrue(!SessionOf(Account).equals(Before));
        assertEquals(1, Collections.frequency(Host.Course.Sessions.values(), Account));

        // An alert: its message shows, the saved account is cleared, the login screen opens
        Prefs.edit().putString("password", EncryptModule.sha256("wrong")).commit();
        Host.Reset();
        Host.Launch();
        assertTrue(Host.WaitFor(() -> Host.Current instanceof loginActivity));
        assertEquals("帳號或密碼錯誤！", Host.Toasts.get(Host.Toasts.size() - 1));
        assertNull(Prefs.getString("account", null));
    }
}

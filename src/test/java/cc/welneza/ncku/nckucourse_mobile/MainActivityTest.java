/*
 * End-to-end tests of the feature list screen. Each test starts the local course server on its own
 * copy of the sample data, signs in, then drives the list, the web view, the course watch and the
 * back key. Server answers are changed by rewriting that copy, which the server reads again on
 * every request. Host.Step or WaitFor must follow actions so that started activities and the watch
 * service actually run.
 */
package cc.welneza.ncku.nckucourse_mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String Account = "F74001234";
    private Path Data;
    private AppHost Host;

    @Before
    public void StartServer() throws Exception {
        // A fresh copy for each test lets EditData change seats and class ids without touching
        // stubs/courses.txt.
        Data = Files.createTempFile("courses", ".txt");
        Files.copy(Paths.get("stubs/courses.txt"), Data, StandardCopyOption.REPLACE_EXISTING);
        Host = new AppHost(Data.toString());
    }

    /* Launches the app and logs in on its login screen; ends on the feature list */
    private MainActivity SignIn() {
        Host.Launch();
        Host.Step();
        Host.LogIn("f74001234", "ncku1234", R.id.button_Login);
        // The list fills only after the app's requests to the server are answered, so WaitFor
        // keeps stepping the looper until it is not empty.
        assertTrue(Host.WaitFor(() -> !Host.Features().isEmpty()));
        return (MainActivity) Host.Current;
    }

    private void Tap(MainActivity Main, String Name) {
        ((ListView) Main.findViewById(R.id.listViewFeature)).performItemClick(null, Host.Features().indexOf(Name), 0);
    }

    /* Fills the watch form and taps Start */
    private void StartWatch(MainActivity Main, String Dept, String Syear, String ClassId) {
        ((EditText) Main.findViewById(R.id.editText_dept)).setText(Dept);
        ((EditText) Main.findViewById(R.id.editText_syear)).setText(Syear);
        ((EditText) Main.findViewById(R.id.editText_classid)).setText(ClassId);
        Main.findViewById(R.id.button_Start).performClick();
        Host.Step();
    }

    /* Lets the time pass, half a second a step, until the watch shows the toast */
    private boolean PollShows(String Toast) {
        return Host.WaitFor(() -> {
            // Advancing the main looper's clock by 500 ms runs the delayed tasks posted there, and
            // WaitFor adds real 50 ms sleeps while the server answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return Host.LastToast().equals(Toast);
        });
    }

    private void EditData(String From, String To) throws Exception {
        // Every occurrence of From in the file is replaced, so it should be a tab-bounded piece
        // found only in the intended record.
        Files.write(Data, new String(Files.readAllBytes(Data), UTF_8).replace(From, To).getBytes(UTF_8));
    }

    private static String MessageOf(AlertDialog Dialog) {
        return ((TextView) Dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String SessionOf(String Who) {
        // Reverse lookup in the session map. If the account is on several sessions, the first one
        // in the map's iteration order is returned, and null if it is on none.
        for (Map.Entry<String, String> Session : Host.Course.Sessions.entrySet())
            if (Session.getValue().equals(Who))
                return Session.getKey();
        return null;
    }

    @Test
    public void SignInAnswers() {
        SignIn();
        assertEquals(Arrays.asList("(選課作業)", "選課", "選課結果", "(查詢)", "課程查詢", "課程人數監看", "重新登入"), Host.Features());
        assertTrue(Host.Toasts.contains("你已經成功登入！請盡速選課。"));

        // The account is still signed in on that session when the app starts again: log out, relaunch, sign in anew
        String Before = SessionOf(Account);
        // Reset clears only the app's statics; the server session and the saved account remain, so
        // the relaunch signs in without the login screen.
        Host.Reset();
        Host.Launch();
        assertTrue(Host.WaitFor(() -> !Host.Features().isEmpty()));
        assertTrue(Host.Toasts.contains("偵測到帳號已經登入，將自動登出後重新登入。"));
        assertTrue(Host.Toasts.contains("準備重新登入！"));
        // The server's logout clears the account from every session before the new login puts it
        // on one, so it is counted once.
        assertNotEquals(Before, SessionOf(Account));
        assertEquals(1, Collections.frequency(Host.Course.Sessions.values(), Account));

        // The screen is made anew (turned) while the server has not yet answered: the new one shows the list
        CountDownLatch Answer = new CountDownLatch(1);
        // The replacement context holds each request until the latch opens, so no answer arrives
        // before recreate() has replaced the first activity.
        Host.Course.Server.removeContext("/course/");
        Host.Course.Server.createContext("/course/", Exchange -> {
            try {
                Answer.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            Host.Course.handle(Exchange);
        });
        Host.Reset();
        Host.Current = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        Answer.countDown();
        assertTrue(Host.WaitFor(() -> !Host.Features().isEmpty()));

        // An alert: its message shows, the saved account is cleared, the login screen opens
        SharedPreferences Prefs = Host.App.getSharedPreferences("Data", Context.MODE_PRIVATE);
        // A wrong saved hash makes the automatic sign-in fail on the server, which answers with an
        // alert script instead of a page.
        Prefs.edit().putString("password", EncryptModule.sha256("wrong")).commit();
        Host.Reset();
        Host.Launch();
        assertTrue(Host.WaitFor(() -> Host.Current instanceof loginActivity));
        assertEquals("帳號或密碼錯誤！", Host.LastToast());
        assertNull(Prefs.getString("account", null));
    }

    @Test
    public void FeaturePageOpensInTheWebViewAndReturnShowsTheList() {
        MainActivity Main = SignIn();
        Tap(Main, "選課");
        WebView Web = Main.findViewById(R.id.webView);
        String Url = shadowOf(Web).getLastLoadedUrl();
        // Host.Server already ends in "/", so the expected URL contains
        // "course//course_select.php".
        assertEquals(Host.Server + "/course_select.php", Url);
        assertEquals(View.VISIBLE, Web.getVisibility());
        // The web view must carry the same PHPSESSID that the app signed in with.
        assertEquals("PHPSESSID=" + SessionOf(Account), CookieManager.getInstance().getCookie(Url));
        Main.findViewById(R.id.button_Return).performClick();
        assertEquals(View.VISIBLE, Main.findViewById(R.id.listViewFeature).getVisibility());
        assertEquals(View.INVISIBLE, Web.getVisibility());
    }

    @Test
    public void WatchAnswersUntilStopped() throws Exception {
        MainActivity Main = SignIn();
        Tap(Main, "課程人數監看");
        assertEquals(View.VISIBLE, Main.findViewById(R.id.Layout_Watch).getVisibility());
        // Dept is given in lower case and the class id as one digit; the form pads the id to three
        // digits, so 1 becomes 001.
        StartWatch(Main, "f7", "3", "1");
        assertEquals("001", ((EditText) Main.findViewById(R.id.editText_classid)).getText().toString());
        // The sample record has 60 seats and 58 enrolled, so the vacancy is 60 - 58 = 2, which
        // also starts the vibration.
        assertTrue(PollShows("發現餘額：2個"));
        assertTrue(shadowOf((Vibrator) Host.App.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Making enrolled equal to seats gives a vacancy of 0, which the server sends as text
        // instead of a count.
        EditData("\t60\t58", "\t60\t60");
        assertTrue(PollShows("暫時沒有餘額。"));
        EditData("\t001\t", "\t009\t");
        assertTrue(PollShows("查無此課程代碼，請停止監控並重新輸入"));

        // Return while watching asks whether to keep watching; it goes on
        Main.findViewById(R.id.button_Return).performClick();
        AlertDialog Ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否要繼續在背景監控課程餘額？", MessageOf(Ask));
        // The negative button is the one that keeps the watch running, as the next look still gets
        // an answer.
        Ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        EditData("\t009\t", "\t001\t");
        assertTrue(PollShows("暫時沒有餘額。"));

        // The server can't be reached: the last answer is not shown again
        Host.Course.Server.stop(0);
        int Shown = Host.Toasts.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5120));
        Thread.sleep(1000);
        Host.Step();
        assertEquals(Shown, Host.Toasts.size());

        Tap(Main, "課程人數監看");
        Main.findViewById(R.id.button_Stop).performClick();
        Host.Step();
        assertEquals(View.VISIBLE, Main.findViewById(R.id.listViewFeature).getVisibility());
        // A next scheduled time of zero means the main looper has no delayed task left, so
        // stopping the watch cancels its next look.
        assertEquals("no further look is scheduled", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertEquals("已經停止監視課程餘額。", Host.LastToast());
    }

    @Test
    public void ReLoginStopsTheWatchAndSignsInAgain() {
        MainActivity Main = SignIn();
        Tap(Main, "課程人數監看");
        StartWatch(Main, "F7", "3", "001");
        String Before = SessionOf(Account);
        Tap(Main, "重新登入");
        // The re-login entry must stop the running watch and open a new MainActivity whose sign-in
        // lands on a new server session.
        assertTrue(Host.WaitFor(() -> Host.Current != Main && !Host.Features().isEmpty()));
        assertFalse(MainActivity.IsServiceWork);
        assertTrue(Host.Toasts.contains("已經停止監視課程餘額。"));
        assertNotEquals(Before, SessionOf(Account));
    }

    @Test
    public void BackKeyAsksThenLogsOutAndEndsTheProcess() {
        MainActivity Main = SignIn();
        Main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog Ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("確定要離開?", MessageOf(Ask));
        Ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming logs the account out on the server, which clears it from every session, and
        // then kills the app's process.
        assertTrue(Host.WaitFor(() -> SessionOf(Account) == null));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

package cc.welneza.ncku.nckucourse_mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* The app's start (see README): launches it against the stand-in course server, signs in on the login screen
   with -Daccount and -Dpassword, and prints the toasts and what the screen shows. Not one of the tests. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void Run() throws Exception {
        AppHost Host = new AppHost(System.getProperty("data", "stubs/courses.txt"));
        System.out.println("課程系統：" + Host.Server);
        Host.Launch();
        Host.Step();
        Host.LogIn(System.getProperty("account", ""), System.getProperty("password", ""), R.id.button_LoginOnce);
        Host.WaitFor(() -> !Host.Features().isEmpty() || Host.Current instanceof loginActivity);
        for (String Text : Host.Toasts)
            System.out.println("提示：" + Text);
        System.out.println("畫面：" + Host.Current.getClass().getSimpleName());
        for (String Name : Host.Features())
            System.out.println("  " + Name);
    }
}

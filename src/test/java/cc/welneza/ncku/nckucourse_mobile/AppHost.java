package cc.welneza.ncku.nckucourse_mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.CourseServer;

import static org.robolectric.Shadows.shadowOf;

/* Plays Android's part for the app under Robolectric: starts the activities and the service that it asks for,
   stops the service, runs the main looper and keeps the toasts that it shows. The app's setting "Server"
   points it at the stand-in course server in stubs/, started on the given data file. */
public class AppHost {
    public final Application App = RuntimeEnvironment.getApplication();
    public final List<String> Toasts = ShadowShownToast.Shown;
    public Activity Current;
    private ServiceController<WatchService> Service;
    public final CourseServer Course;
    public final String Server;

    public AppHost(String DataFile) throws IOException {
        Toasts.clear();
        Reset();
        Course = new CourseServer(0, DataFile);
        Server = "http://127.0.0.1:" + Course.Server.getAddress().getPort() + "/course/";
        App.getSharedPreferences("Data", Context.MODE_PRIVATE).edit().putString("Server", Server).commit();
    }

    /* A new process of the app: its static state is as at the first start */
    public void Reset() {
        MainActivity.IsFirstTime = true;
        MainActivity.HasBeenSign = false;
        MainActivity.IsServiceWork = false;
        MainActivity.toast = null;
        NCKUAccount.AccountData = null;
        ReflectionHelpers.setStaticField(MainActivity.class, "ArrayFeatureName", null);
    }

    public void Launch() {
        Start(App.getPackageManager().getLaunchIntentForPackage(App.getPackageName()));
    }

    public void Start(Intent intent) {
        try {
            Current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void Step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(App).getNextStoppedService()) != null)
            if (Service != null) {
                Service.destroy();
                Service = null;
            }
        while ((next = shadowOf(App).getNextStartedService()) != null)
            Service = Robolectric.buildService(WatchService.class, next).create().startCommand(0, 1);
        while ((next = shadowOf(App).getNextStartedActivity()) != null)
            Start(next);
    }

    /* Steps until Done holds, for 10 s at most */
    public boolean WaitFor(BooleanSupplier Done) {
        for (int i = 0; i < 200; i++) {
            Step();
            if (Done.getAsBoolean())
                return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /* Types the account and the password on the login screen and taps the button */
    public void LogIn(String Account, String Password, int ButtonId) {
        ((EditText) Current.findViewById(R.id.editAccount)).setText(Account);
        ((EditText) Current.findViewById(R.id.editPassword)).setText(Password);
        Current.findViewById(ButtonId).performClick();
    }

    public String LastToast() {
        return Toasts.get(Toasts.size() - 1);
    }

    /* The feature list that the screen shows, empty on other screens */
    public List<String> Features() {
        List<String> Names = new ArrayList<>();
        ListAdapter Adapter = Current instanceof MainActivity ? ((ListView) Current.findViewById(R.id.listViewFeature)).getAdapter() : null;
        for (int i = 0; Adapter != null && i < Adapter.getCount(); i++)
            Names.add((String) Adapter.getItem(i));
        return Names;
    }
}

/*
 * Polls the course search page about every five seconds while it runs, and reports the vacancy
 * count for MainActivity.classid. queryCourse starts a request on the shared NetworkModule and
 * schedules itself again. When the request finishes, NetworkModule posts to WebHandler, which
 * finds the course row in the response, pulls out the count, and shows a toast, adding a vibration
 * when seats are free.
 */
package cc.welneza.ncku.nckucourse_mobile;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WatchService extends Service {
    private Handler handler = new Handler();
    private static final int Get_Data_State = 0;
    public String Nums;
    /**
     * Built once when the service is constructed, so a classid changed later is not picked up
     * until the service is created again.
     */
    private String keyword = "rowspan=\"\\d\">" + MainActivity.classid;
    private Runnable queryCourse = new Runnable() {

        @Override
        public void run() {
            network.StartConnect();
            // The next request is scheduled 5120 ms later whether or not the last one has
            // answered.
            handler.postDelayed(this, 1000 * 5  + 120);
        }
    };
    /**
     * Static, so each onStartCommand replaces the module every running query uses.
     */
    private static NetworkModule network;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    /**
     * Created on the thread that builds the service, so handleMessage runs on that thread's
     * looper.
     */
    Handler WebHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Get_Data_State:
                    // The response is lowercased before matching, so the keyword is searched for
                    // in lowercase text.
                    network.InternetGetString = network.InternetGetString.toLowerCase();
                    Pattern p = Pattern.compile(keyword);
                    Matcher m = p.matcher(network.InternetGetString);
                    if (m.find()) {
                        // The vacancy count sits in the cell after the fourth following "rowspan="
                        int StrStart = m.start();
                        // Worked example: if the text after the fourth "rowspan=" following the
                        // match is rowspan="2"> 5 </td>, the steps below take everything between
                        // the next ">" and "<", and Nums becomes "5".
                        for (int i = 0; i < 4; i++) {
                            StrStart = network.InternetGetString.indexOf("rowspan=", StrStart + 1);
                        }
                        StrStart = network.InternetGetString.indexOf(">", StrStart + 1);
                        int StrEnd = network.InternetGetString.indexOf("<", ++StrStart);
                        Nums = network.InternetGetString.substring(StrStart, StrEnd).trim();
                        // The page's full marker means there is no vacancy, so the service neither
                        // vibrates nor reports a count.
                        if (Nums.equals("額滿")) {
                            SentToast("暫時沒有餘額。", 1);
                            break;
                        }
                        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                        vibrator.vibrate(1000);
                        SentToast("發現餘額：" + Nums + "個", 1);
                    } else {
                        SentToast("查無此課程代碼，請停止監控並重新輸入", 1);
                    }
                    break;

            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        network = new NetworkModule();
        // Copies the main activity's cookies so the search request carries its session, and sends
        // the search form as the POST body with the default form content type.
        network.SetMessageData(Get_Data_State)
                .SetPost(null)
                .SetURL(MainActivity.CourseURL("http://course.ncku.edu.tw/course/course_search.php"))
                .SetCookie(MainActivity.network.GetCookie(";"))
                .SetHandler(WebHandler)
                .SetPostData("school_type=" + MainActivity.school_type + "&dept_no=" + MainActivity.dept_no + "&syear=" + MainActivity.syear);
        // The first query starts almost at once; START_NOT_STICKY keeps the system from restarting
        // the service after it is killed.
        handler.postDelayed(queryCourse, 1);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only pending polls are cancelled; a request already running can still deliver a message.
        handler.removeCallbacks(queryCourse);
        super.onDestroy();
    }

    /**
     * Type 1 updates and shows the activity's shared toast, type 2 and the default show a new long
     * toast, and type 3 shows a short one. When MainActivity.toast is null, the switch key becomes
     * -1, so the default case runs.
     */
    public void SentToast(String content, int type) {
        // A Handler created here posts to the calling thread's looper, which is why callers must
        // be on a looper thread such as the main one.
        Handler handler = new Handler();
        Toast toast = MainActivity.toast;
        switch (toast == null ? -1 : type) {
            case 1:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        toast.setText(content);
                        toast.show();
                    }
                });
                break;
            case 2:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG).show();
                    }
                });
                break;
            case 3:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            default:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG).show();
                    }
                });
                break;
        }
    }
}

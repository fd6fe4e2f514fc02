/*
 * Logs into the course system and shows its pages as a menu, driven by one Handler acting as a
 * state machine. Each request goes through the shared NetworkModule with a message code, and its
 * reply returns to WebHandler under that code. The order is: signin page, Big5 POST of the stored
 * account, main index. The index's parsed links become the menu, and the session cookie is copied
 * into the WebView. Login state, menu arrays and watch settings are static, so a recreated
 * activity reuses them instead of logging in again.
 */
package cc.welneza.ncku.nckucourse_mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    /**
     * Labels of the two fixed menu entries. They carry empty URLs, so the click handler tells them
     * apart only by this text.
     */
    private static final String Re_Login = "重新登入";
    private static final String WatchClass = "課程人數監看";
    /**
     * Message codes attached to requests with SetMessageData. WebHandler picks the next step from
     * the code on each reply.
     */
    private static final int Get_Cookie_State = 0;
    private static final int Log_In_State = 1;
    private static final int Re_Log_In_State = 2;
    private static final int Get_MAIN_State = 3;
    /**
     * Shared by every instance and replaced by SendLogin. Its InternetGetString holds the reply
     * that WebHandler reads.
     */
    public static NetworkModule network = new NetworkModule();
    public static Toast toast;
    public static boolean IsServiceWork = false;
    /**
     * True means the next onCreate must log in. It is set false just before logging in and back to
     * true after a failed login or before a relaunch.
     */
    public static boolean IsFirstTime = true;
    /**
     * Set once the signin page has answered. While it is true, SendLogin sends nothing.
     */
    public static boolean HasBeenSign = false;
    /**
     * Parallel arrays: the URL at index i belongs to the menu name at index i. They are static so
     * a recreated activity can rebuild the menu.
     */
    private static String[] ArrayFeatureName;
    private static String[] ArrayFeatureUrl;
    /**
     * Watch target, read from the form just before WatchService starts.
     */
    public static String school_type;
    public static String dept_no;
    public static String syear;
    public static String classid;
    ListView featureList;
    RelativeLayout layout;
    WebView webView;
    /**
     * Created without a Looper argument, so replies are handled on the thread that built the
     * activity.
     */
    Handler WebHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Get_Cookie_State:
                    HasBeenSign = true;
                    Old_SendLogin();
                    break;
                case Log_In_State:
                    // An alert after index 0 means the login failed. The message is the first
                    // single-quoted string, with each backslash-n pair turned into a line break.
                    if (network.InternetGetString.indexOf("alert") > 0) {
                        int Left = network.InternetGetString.indexOf("'") + 1;
                        int Right = network.InternetGetString.indexOf("'", Left);
                        String Error_Msg = network.InternetGetString.substring(Left, Right).trim().replace("\\n", "\n");
                        ToastMsg(Error_Msg);
                        IsFirstTime = true;
                        // Clearing the stored account makes the next start go to the login screen.
                        NCKUAccount.CleanAccountData();
                        GoToLoginActivity();
                    } else if (network.InternetGetString.indexOf("logout.php") > 0) {
                        ToastMsg("偵測到帳號已經登入，將自動登出後重新登入。");
                        // An already open session is logged out first. That reply arrives as
                        // Re_Log_In_State, which relaunches the app.
                        network.SetMessageData(Re_Log_In_State).SetPostData("").
                                SetURL(CourseURL("http://course.ncku.edu.tw/course/logout.php"), "GET").StartConnect();
                    } else {
                        // On success, fetches the main index page, which is parsed under
                        // Get_MAIN_State.
                        network.SetMessageData(Get_MAIN_State).SetPostData("").
                                SetURL(CourseURL("http://course.ncku.edu.tw/course/index.php?lang=CHT"), "GET").StartConnect();
                        ToastMsg("你已經成功登入！請盡速選課。");
                    }
                    break;
                case Re_Log_In_State:
                    ToastMsg("準備重新登入！");
                    IsFirstTime = true;
                    HasBeenSign = false;
                    // Starts the app's launch activity with FLAG_ACTIVITY_CLEAR_TOP. With
                    // IsFirstTime true and HasBeenSign false, a MainActivity created afterwards
                    // logs in from the start.
                    Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;
                case Get_MAIN_State:
                    HtmlParser MainParser = new HtmlParser();
                    MainParser.StreamIn(network.InternetGetString);
                    // Builds the menu from the page's collapse headings and changesrc links.
                    CreateLayout(MainParser);
                    /*Save Cookie*/
                    CookieSyncManager.createInstance(webView.getContext());
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    cookieManager.setCookie(CourseURL("http://course.ncku.edu.tw/"), network.GetCookie(null));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        CookieSyncManager.getInstance().sync();
                    else
                        CookieManager.getInstance().flush();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        featureList = findViewById(R.id.listViewFeature);
        layout = findViewById(R.id.Layout_Watch);
        // On a recreated activity, points the shared network at this instance's handler, because
        // WebHandler is a per-instance field. It then redraws the menu if the main page was
        // already parsed.
        if (!IsFirstTime) {
            network.SetHandler(WebHandler);
            if (ArrayFeatureName != null)
                RefreshLayout();
        } else {
            // Preferences are attached only once per process, and ReadAccount may wipe outdated
            // stored data.
            if (NCKUAccount.AccountData == null) {
                NCKUAccount.AccountData = getSharedPreferences("Data", MODE_PRIVATE);
                NCKUAccount.ReadAccount();
            }
            if (NCKUAccount.account.length() == 0)
                GoToLoginActivity();
            else {
                // Cleared before the login request so later recreations don't send it again.
                IsFirstTime = false;
                SendLogin();
                ToastMsg("正在驗證登入狀態。");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean Result = false;
        // Back always opens the exit dialog and is consumed. Other keys return false without
        // calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ConfirmExit();
            Result = true;
        }
        return Result;
    }

    private void GoToLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, loginActivity.class);
        startActivity(intent);
        // Finishing keeps the back key from returning here from the login screen.
        finish();
    }

    private void ConfirmExit() {
        AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
        ad.setTitle("離開");
        ad.setMessage("確定要離開?");
        ad.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                // Logs out with code -1, which no case in WebHandler matches, then waits 100 ms
                // before killing the process.
                network.SetMessageData(-1).SetURL(CourseURL("http://course.ncku.edu.tw/course/logout.php"), "GET").StartConnect();
                SystemClock.sleep(100);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        ad.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
            }
        });
        ad.show();// 顯示訊息視窗
    }

    void SendLogin() {
        if (!HasBeenSign) {
            // Starts from a new NetworkModule object. The signin page reply arrives as
            // Get_Cookie_State.
            network = new NetworkModule();
            network.SetMessageData(Get_Cookie_State).SetHandler(WebHandler).SetGet(null).SetURL(CourseURL("http://140.116.165.7/course/signin.php")).StartConnect();
        }
    }

    void Old_SendLogin() {
        // Posts stu_no, passwd and lang=CHT in Big5 with a desktop browser user agent. The reply
        // arrives as Log_In_State.
        POST_DATA Post = new POST_DATA();
        Post.SetCharSet("Big5").
                AddKey("stu_no", NCKUAccount.account).
                AddKey("passwd", NCKUAccount.password).
                AddKey("lang", "CHT");
        network.SetUserAgent(true, "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.90 Safari/537.36").
                SetMessageData(Log_In_State).SetHandler(WebHandler).SetPostData(Post).
                SetPost(null).SetURL(CourseURL("https://course.ncku.edu.tw/course/login.php")).StartConnect();
    }

    /* The preference "Server" of "Data", when set, is the course system's base address instead of the given one */
    static String CourseURL(String Url) {
        // AccountData must already be set, as onCreate ensures.
        String Server = NCKUAccount.AccountData.getString("Server", null);
        return Server == null ? Url : Url.replaceFirst("^https?://[^/]+/(course/)?", Server);
    }

    void CreateLayout(HtmlParser Parser) {
        // The two fixed entries go last, after the parsed ones, each with an empty URL.
        Parser.ahrefName.add(WatchClass);
        Parser.ahrefLink.add("");
        Parser.ahrefName.add(Re_Login);
        Parser.ahrefLink.add("");
        ArrayFeatureName = new String[Parser.ahrefName.size()];
        ArrayFeatureName = Parser.ahrefName.toArray(ArrayFeatureName);
        ArrayFeatureUrl = new String[Parser.ahrefLink.size()];
        ArrayFeatureUrl = Parser.ahrefLink.toArray(ArrayFeatureUrl);
        RefreshLayout();
    }

    void RefreshLayout() {
        // Hides the watch form, then sets the WebView up for JavaScript, Big5 text and zoom.
        layout.setVisibility(View.INVISIBLE);
        featureList.setFocusableInTouchMode(false);
        featureList.setFocusable(false);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("BIG5");
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        webView.setInitialScale(100);
        webView.setWebViewClient(new WebViewClient());
        featureList.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, ArrayFeatureName));
        featureList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An empty URL marks either a fixed entry or a collapse heading. Headings match
                // neither label, so clicking one does nothing.
                if (ArrayFeatureUrl[position].length() == 0) {
                    if (ArrayFeatureName[position].equals(WatchClass)) {
                        featureList.setVisibility(View.INVISIBLE);
                        Button ReturnButton = findViewById(R.id.button_Return);
                        ReturnButton.setVisibility(View.VISIBLE);
                        layout.setVisibility(View.VISIBLE);
                    } else if (ArrayFeatureName[position].equals(Re_Login)) {
                        // Re_Login reuses the Stop path, which stops WatchService and returns to
                        // the menu, then forces a new signin.
                        ButtonListener(findViewById(R.id.button_Stop));
                        HasBeenSign = false;
                        SendLogin();
                    }
                } else {
                    // Loads about:blank first so the previous page is cleared before the link
                    // opens.
                    webView.loadUrl("about:blank");
                    featureList.setVisibility(View.INVISIBLE);
                    // Menu links are relative to the course/ directory.
                    webView.loadUrl(CourseURL("http://course.ncku.edu.tw/course/" + ArrayFeatureUrl[position]));
                    webView.setVisibility(View.VISIBLE);
                    /* Show Return Button */
                    Button ReturnButton = findViewById(R.id.button_Return);
                    ReturnButton.setVisibility(View.VISIBLE);
                }
            }
        });
        /* Button Listener Creator */
        final int[] ButtonIDs = {R.id.button_Return, R.id.button_Start, R.id.button_Stop};
        // All three buttons route to ButtonListener, which switches on the view id.
        for (int i : ButtonIDs) {
            final Button button = findViewById(i);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ButtonListener(v);
                }

            });
        }
    }

    void ButtonListener(View V) {
        switch (V.getId()) {
            // Stop clears IsServiceWork before falling through, so the Return branch below skips
            // its question.
            case R.id.button_Stop: {
                Intent intent = new Intent(this, WatchService.class);
                ToastMsg("已經停止監視課程餘額。");
                IsServiceWork = false;
                stopService(intent);
            }
            // falls through to return to the main menu
            case R.id.button_Return:
                // Only the Return button reaches here with the service running. The dialog does
                // not block, so the view switches back to the menu at once whatever is chosen.
                if (IsServiceWork) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
                    ad.setTitle("回到主選單");
                    ad.setMessage("是否要繼續在背景監控課程餘額？");
                    ad.setPositiveButton("不用了", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            Intent intent = new Intent(MainActivity.this, WatchService.class);
                            IsServiceWork = false;
                            stopService(intent);
                            ToastMsg("已經停止監視課程餘額。");
                        }
                    });
                    ad.setNegativeButton("請繼續", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                        }
                    });
                    ad.show();// 顯示訊息視窗
                }
                /* Return to Main Menu */
                webView.loadUrl(CourseURL("http://course.ncku.edu.tw/course/course_search.php"));
                featureList.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);
                layout.setVisibility(View.INVISIBLE);
                Button ReturnButton = findViewById(R.id.button_Return);
                ReturnButton.setVisibility(View.INVISIBLE);
                break;
            case R.id.button_Start:
                // Ignored while a watch is already running.
                if (!IsServiceWork) {
                    Intent intent = new Intent(this, WatchService.class);
                    ToastMsg("已經在背景服務監視課程餘額中，每五秒監視一次。");

                    RadioGroup Group = findViewById(R.id.Group);
                    if (Group.getCheckedRadioButtonId() == R.id.radioButton_ID0)
                        school_type = "0";
                    else
                        school_type = "1";
                    EditText text = findViewById(R.id.editText_dept);
                    // The department code is upper-cased and written back to the field.
                    dept_no = text.getText().toString().toUpperCase();
                    text.setText(dept_no);
                    text = findViewById(R.id.editText_syear);
                    syear = text.getText().toString();
                    text = findViewById(R.id.editText_classid);
                    // The class id is left-padded with zeros to three characters (7 becomes 007)
                    // and shown padded.
                    classid = text.getText().toString();
                    while (classid.length() < 3) classid = "0" + classid;
                    text.setText(classid);

                    // The static fields are filled before startService.
                    startService(intent);
                    IsServiceWork = true;
                }
                break;
        }
    }

    void ToastMsg(String Text) {
        // One static Toast is reused, so a new message replaces the visible text instead of
        // queueing behind it.
        if (toast != null) {
            toast.setText(Text);
            toast.show();
        } else {
            toast = Toast.makeText(this, Text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}

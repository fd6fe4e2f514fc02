/*
 * Sends one HTTP request on a background thread, using settings gathered through chained setters
 * that each return this. A StartConnect call starts a new Thread on one of two Runnables that do
 * the same work: open the connection, send headers and any POST body, optionally follow redirects,
 * read the body into InternetGetString, merge Set-Cookie headers into CookieManager, and post a
 * Message to the handler. Set the URL, method and post data before starting, and read
 * InternetGetString only after the message arrives. The message is sent only when no IOException
 * occurred.
 */
package cc.welneza.ncku.nckucourse_mobile;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class NetworkModule {
    /**
     * Content_Type empty means no Content-Type header is sent, Charset_Name both encodes the POST
     * body and decodes the response, and PostQuery stays null until SetPostData.
     */
    private String Request_Method = "GET", Content_Type = "", UrlTarget = "", Cookie = "", User_Agent = "", Charset_Name = "Big5", PostQuery;
    /**
     * Timeouts in milliseconds: 10 s read, 15 s connect.
     */
    private int ReadTimeout = 1000 * 10, ConnectTimeout = 1000 * 15;
    private boolean BOOL_AutoRedirect = false, BOOL_Cookie = false, BOOL_User_Agent = false;
    /**
     * Holds the response body with line breaks removed and trimmed; it is written from the worker
     * thread.
     */
    public String InternetGetString = "";
    /**
     * Holds the cookies sent with requests; SetCookie replaces the whole manager.
     */
    public CookieManager CookieManager =new CookieManager();
    /**
     * Parallel lists: the name at index i is paired with the value at index i.
     */
    private ArrayList<String> RequestHeaderName,RequestHeaderValue;
    private Handler messageHandler;
    /**
     * Becomes msg.what of the completion message, so one handler can tell several modules apart.
     */
    private int MessageData;


    /**
     * A null content type becomes form-urlencoded, the usual type for a key=value body.
     */
    public NetworkModule SetPost(String ContentType) {
        return SetRequestMethod("POST", ContentType == null ? "application/x-www-form-urlencoded" : ContentType);
    }

    public NetworkModule SetGet(String ContentType) {
        return SetRequestMethod("GET", ContentType == null ? "text/html" : ContentType);
    }

    /**
     * A null method becomes GET. The worker compares the method with "POST" exactly to decide
     * whether to write a body, so "post" sends none.
     */
    public NetworkModule SetRequestMethod(String RequestMethod, String ContentType) {
        Request_Method = RequestMethod == null ? "GET" : RequestMethod;

        Content_Type = ContentType == null ? "text/html" : ContentType;

        return this;
    }

    public NetworkModule SetURL(String URL) {
        UrlTarget = URL == null ? "http://localhost/" : URL;
        return this;
    }

    /**
     * This overload passes a null content type, which resets it to text/html:
     * SetPost(null).SetURL(u, "POST") leaves Content-Type as text/html, not form-urlencoded.
     */
    public NetworkModule SetURL(String URL, String RequestMethod) {
        SetRequestMethod(RequestMethod, null);
        UrlTarget = URL == null ? "http://localhost/" : URL;
        return this;
    }

    /**
     * Throws away every stored cookie and keeps only the one given; a null argument leaves the
     * current cookies untouched.
     */
    public NetworkModule SetCookie(String AddCookie) {
        if (AddCookie != null) {
            CookieManager = new CookieManager();
            AddCookie(AddCookie);
        }
        return this;
    }

    /**
     * HttpCookie.parse returns a list and only its first cookie is kept. It throws
     * IllegalArgumentException on an unparseable header. Setting BOOL_Cookie makes every later
     * request from this instance send a cookie header.
     */
    public NetworkModule AddCookie(String AddCookie) {
        CookieManager.getCookieStore().add(null, HttpCookie.parse(AddCookie).get(0));
        Cookie = TextUtils.join(";", CookieManager.getCookieStore().getCookies());
        BOOL_Cookie = true;
        return this;
    }

    public String GetCookie(CharSequence Delimiter) {
        // A null delimiter falls back to ";", the same join the worker uses for the cookie header.
        return TextUtils.join(Delimiter == null ? ";" : Delimiter, CookieManager.getCookieStore().getCookies());
    }

    public NetworkModule SetUserAgent(boolean Enable, String UserAgent) {
        BOOL_User_Agent = Enable;
        // The header is sent only when Enable is true; a null agent falls back to the built-in
        // browser string.
        User_Agent = UserAgent == null ? "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36" : UserAgent;
        return this;
    }

    public NetworkModule SetRequestHeader(ArrayList<String> HeaderName, ArrayList<String> HeaderValue) {
        // Copies both lists, so later changes by the caller do not reach the request. A null list
        // throws NullPointerException here.
        RequestHeaderName=new ArrayList<>(HeaderName);
        RequestHeaderValue=new ArrayList<>(HeaderValue);
        return this;
    }

    public NetworkModule AddRequestHeader(String Name, String Value) {
        // Creates both lists on first use, so headers can be added without calling
        // SetRequestHeader first.
        if (RequestHeaderName == null||RequestHeaderValue == null) {
            RequestHeaderName =new ArrayList<>();
            RequestHeaderValue=new ArrayList<>();
        }
        RequestHeaderName.add(Name);
        RequestHeaderValue.add(Value);
        return this;
    }

    public NetworkModule CleanRequestHeader() {

        // With both lists null the worker adds no extra headers.
        RequestHeaderName=null;
        RequestHeaderValue=null;
        return this;
    }

    public NetworkModule SetReadTimeout(int TimeOut) {
        // A zero or negative value keeps the previous timeout.
        ReadTimeout = TimeOut > 0 ? TimeOut : ReadTimeout;
        return this;
    }

    public NetworkModule SetConnectTimeout(int TimeOut) {
        ConnectTimeout = TimeOut > 0 ? TimeOut : ConnectTimeout;
        return this;
    }

    public NetworkModule SetAutoRedirect(boolean Enable) {
        BOOL_AutoRedirect = Enable;
        return this;
    }

    public NetworkModule SetAsBIG5() {
        return SetCharset("Big5");
    }

    public NetworkModule SetAsUTF8() {
        return SetCharset("UTF-8");
    }

    public NetworkModule SetCharset(String CharsetName) {
        Charset_Name = CharsetName == null ? "Big5" : CharsetName;
        return this;
    }

    public NetworkModule SetMessageData(int Data) {
        MessageData = Data;
        return this;
    }

    public NetworkModule SetHandler(Handler handler) {
        messageHandler = handler;
        return this;
    }

    public NetworkModule SetPostData(String Data) {
        // The string is written as is, so it must already be URL-encoded. It must be non-null
        // before a POST runs, because writer.write(null) throws NullPointerException.
        PostQuery = Data;
        return this;
    }

    public NetworkModule SetPostData(POST_DATA Data) {
        // Takes the query built so far; a POST_DATA with no keys gives an empty body.
        PostQuery = Data.GetPostQuery();
        return this;
    }

    public void StartConnect(Boolean HTTP) {
        // The flag only picks which Runnable runs; the URL's scheme decides the protocol. A null
        // Boolean throws NullPointerException on unboxing.
        if (HTTP)
            StartConnect_HTTP();
        else StartConnect_HTTPS();
    }

    private Runnable HTTPS_Start = new Runnable() {
        @Override
        public void run() {
            // isFailed suppresses the completion message when an IOException ends the run.
            boolean isRedirect = true, isFailed = false;
            HttpURLConnection http = null;
            try {
                // Redirects (301/302/303) are followed by reissuing the request to the Location header
                while (isRedirect) {
                    // Each pass rebuilds the connection from UrlTarget, which a redirect
                    // overwrites, so after a run UrlTarget holds the last URL requested.
                    URL url = new URL(UrlTarget);
                    http = (HttpURLConnection) url.openConnection();
                    if (BOOL_User_Agent)
                        http.addRequestProperty("User-Agent", User_Agent);
                    http.setReadTimeout(ReadTimeout > 0 ? ReadTimeout : 1000 * 10);
                    http.setConnectTimeout(ConnectTimeout > 0 ? ConnectTimeout : 1000 * 15);
                    http.setRequestMethod(Request_Method);
                    if (Content_Type != null && Content_Type.length() > 0)
                        http.addRequestProperty("Content-Type", Content_Type);
                    if (BOOL_Cookie)
                        http.addRequestProperty("cookie", Cookie = TextUtils.join(";", CookieManager.getCookieStore().getCookies()));
                    if (RequestHeaderName!=null&&RequestHeaderValue!=null) {
                        // Stops at the shorter list, so names or values without a partner are
                        // ignored.
                        for (int i = 0; i < RequestHeaderName.size() && i < RequestHeaderValue.size(); i++) {
                            http.addRequestProperty(RequestHeaderName.get(i), RequestHeaderValue.get(i));
                        }
                    }
                    http.setDoInput(true);

                    // Only a POST enables output. getOutputStream opens the connection, so every
                    // header must already be set above.
                    http.setDoOutput(Request_Method.equals("POST"));
                    if (Request_Method.equals("POST")) {
                        OutputStream os = http.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, Charset_Name));
                        writer.write(PostQuery);
                        writer.flush();
                        writer.close();
                        os.close();
                    }
                    http.connect();
                    isRedirect = false;
                    // When redirects are off, the loop runs once whatever the status. When they
                    // are on, a POST answered with 302 is sent again as a POST with the same body
                    // to Location. A missing or relative Location makes new URL throw
                    // MalformedURLException, and the run ends as failed.
                    if (BOOL_AutoRedirect) {
                        http.setInstanceFollowRedirects(true);
                        int code = http.getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK && (code == HttpURLConnection.HTTP_MOVED_TEMP
                                || code == HttpURLConnection.HTTP_MOVED_PERM
                                || code == HttpURLConnection.HTTP_SEE_OTHER)) {
                            isRedirect = true;
                            UrlTarget = http.getHeaderField("Location");
                            http.disconnect();
                        }
                    }
                }
                // getInputStream throws IOException on an error status, so a 4xx or 5xx reply
                // counts as failed and sends no message.
                InputStream in = http.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in, Charset_Name));
                StringBuffer StrBuf = new StringBuffer();
                String TempStr;
                // readLine drops line terminators, so a body "a\nb" is stored as "ab".
                while ((TempStr = br.readLine()) != null) {
                    StrBuf.append(TempStr);
                }
                br.close();
                in.close();
                InternetGetString = StrBuf.toString().trim();
                // Header index 0 is the status line, whose key is null, so scanning starts at 1
                // and stops at the first missing name or value.
                int i = 1;
                String name = http.getHeaderFieldKey(i), value = http.getHeaderField(i);
                for (; value != null && name != null; i++, name = http.getHeaderFieldKey(i), value = http.getHeaderField(i))
                    if ("Set-Cookie".equalsIgnoreCase(name)) {
                        // Merging through AddCookie means a session cookie set by this reply is
                        // sent by the next request from this instance.
                        AddCookie(value);
                    }
            } catch (IOException e) {
                e.printStackTrace();
                isFailed = true;
            } finally {
                // Disconnects whether the run succeeded or failed; the message then goes to the
                // handler's own thread.
                if (http != null)
                    http.disconnect();
                if (messageHandler != null && !isFailed) {
                    Message msg = new Message();
                    msg.what = MessageData;
                    messageHandler.sendMessage(msg);
                }

            }

        }
    }, HTTP_Start = new Runnable() {
        @Override
        public void run() {
            // Runs the same steps as HTTPS_Start; the comments there apply here too.
            boolean isRedirect = true, isFailed = false;
            HttpURLConnection http = null;
            try {
                // Redirects (301/302/303) are followed by reissuing the request to the Location header
                while (isRedirect) {
                    URL url = new URL(UrlTarget);
                    http = (HttpURLConnection) url.openConnection();
                    if (BOOL_User_Agent)
                        http.addRequestProperty("User-Agent", User_Agent);
                    http.setReadTimeout(ReadTimeout > 0 ? ReadTimeout : 1000 * 10);
                    http.setConnectTimeout(ConnectTimeout > 0 ? ConnectTimeout : 1000 * 15);
                    http.setRequestMethod(Request_Method);
                    if (Content_Type != null && Content_Type.length() > 0)
                        http.addRequestProperty("Content-Type", Content_Type);
                    if (BOOL_Cookie)
                        http.addRequestProperty("cookie", Cookie = TextUtils.join(";", CookieManager.getCookieStore().getCookies()));
                    if (RequestHeaderName!=null&&RequestHeaderValue!=null) {
                        for (int i = 0; i < RequestHeaderName.size() && i < RequestHeaderValue.size(); i++) {
                            http.addRequestProperty(RequestHeaderName.get(i), RequestHeaderValue.get(i));
                        }
                    }
                    http.setDoInput(true);

                    http.setDoOutput(Request_Method.equals("POST"));
                    if (Request_Method.equals("POST")) {
                        OutputStream os = http.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, Charset_Name));
                        writer.write(PostQuery);
                        writer.flush();
                        writer.close();
                        os.close();
                    }
                    http.connect();
                    isRedirect = false;
                    if (BOOL_AutoRedirect) {
                        http.setInstanceFollowRedirects(true);
                        int code = http.getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK && (code == HttpURLConnection.HTTP_MOVED_TEMP
                                || code == HttpURLConnection.HTTP_MOVED_PERM
                                || code == HttpURLConnection.HTTP_SEE_OTHER)) {
                            isRedirect = true;
                            UrlTarget = http.getHeaderField("Location");
                            http.disconnect();
                        }
                    }
                }
                InputStream in = http.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in, Charset_Name));
                StringBuffer StrBuf = new StringBuffer();
                String TempStr;
                while ((TempStr = br.readLine()) != null) {
                    StrBuf.append(TempStr);
                }
                br.close();
                in.close();
                InternetGetString = StrBuf.toString().trim();
                int i = 1;
                String name = http.getHeaderFieldKey(i), value = http.getHeaderField(i);
                for (; value != null && name != null; i++, name = http.getHeaderFieldKey(i), value = http.getHeaderField(i))
                    if ("Set-Cookie".equalsIgnoreCase(name)) {
                        AddCookie(value);
                    }
            } catch (IOException e) {
                e.printStackTrace();
                isFailed = true;
            } finally {
                if (http != null)
                    http.disconnect();
                if (messageHandler != null && !isFailed) {
                    Message msg = new Message();
                    msg.what = MessageData;
                    messageHandler.sendMessage(msg);
                }

            }

        }
    };

    public void StartConnect_HTTP() {
        // Each call starts a new thread, and runs started on one instance read and write the same
        // fields.
        Thread t = new Thread(HTTP_Start);
        t.start();
    }

    public void StartConnect_HTTPS() {
        Thread t = new Thread(HTTPS_Start);
        t.start();
    }

    public void StartConnect() {
        // With no flag, the HTTP Runnable is used.
        StartConnect_HTTP();
    }
}

/*
 * Stand-in for the university's course-selection server, which can't be reached here: a small HTTP server on
 * 127.0.0.1 that answers in Big5, under /course/, the pages that the app calls, computed from a data file that
 * it reads on every request. Start it with: java stubs/CourseServer.java PORT DATAFILE
 * The data file is UTF-8 text, one record a line, fields split by tabs, lines starting with # skipped:
 *   account STU_NO PASSWORD | menu HEADING | link NAME PAGE | course SCHOOL_TYPE DEPT_NO SYEAR CLASS_ID NAME SEATS ENROLLED
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CourseServer implements HttpHandler {
    private static final Charset BIG5 = Charset.forName("Big5");
    public final HttpServer Server;
    /* Session id -> the account signed in on it, "" for none */
    public final Map<String, String> Sessions = new ConcurrentHashMap<>();
    private final Path DataFile;

    public CourseServer(int Port, String DataFile) throws IOException {
        this.DataFile = Paths.get(DataFile);
        Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Port), 0);
        Server.createContext("/course/", this);
        Server.start();
    }

    public static void main(String[] args) throws IOException {
        CourseServer Course = new CourseServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Course server at http://127.0.0.1:" + Course.Server.getAddress().getPort() + "/course/");
    }

    @Override
    public void handle(HttpExchange Exchange) throws IOException {
        List<String[]> Data = new ArrayList<>();
        for (String Line : Files.readAllLines(DataFile, StandardCharsets.UTF_8))
            if (!Line.trim().isEmpty() && !Line.startsWith("#"))
                Data.add(Line.split("\t"));
        Map<String, String> Form = ReadForm(new String(Exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
        String Session = GetSession(Exchange.getRequestHeaders().getFirst("Cookie"));
        String Account = Sessions.getOrDefault(Session, "");
        String Page = Exchange.getRequestURI().getPath();
        StringBuilder Html = new StringBuilder("<html><head><title>選課系統</title></head><body>");
        switch (Page.substring(Page.lastIndexOf('/') + 1)) {
            case "signin.php":
                String Id = UUID.randomUUID().toString().replace("-", "");
                Sessions.put(Id, "");
                Exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + Id + "; path=/");
                Html.append("請登入");
                break;
            case "login.php":
                String[] Record = Find(Data, Form.get("stu_no"));
                if (!Sessions.containsKey(Session))
                    Html.append("<script>alert('連線逾時，請重新登入。');</script>");
                else if (Record == null || !Sha256(Record[2]).equals(Form.get("passwd")))
                    Html.append("<script>alert('帳號或密碼錯誤！');</script>");
                else {
                    boolean Elsewhere = !Account.equals(Record[1]) && Sessions.containsValue(Record[1]);
                    SignOut(Record[1]);
                    Sessions.put(Session, Record[1]);
                    Html.append(Elsewhere ? "帳號已在他處登入，<a href=\"logout.php\">登出</a>" : "登入成功");
                }
                break;
            case "index.php":
                if (Account.isEmpty())
                    Html.append("請先登入");
                else
                    for (String[] Field : Data)
                        if (Field[0].equals("menu"))
                            Html.append("<a data-toggle=\"collapse\" href=\"#menu\">").append(Field[1]).append("</a>\n");
                        else if (Field[0].equals("link"))
                            Html.append("<a href='#' onclick='changesrc(\"./").append(Field[2]).append("\")'>").append(Field[1]).append("</a>\n");
                break;
            case "logout.php":
                SignOut(Account);
                Html.append("已登出");
                break;
            case "course_search.php":
                if (Account.isEmpty()) {
                    Html.append("請先登入");
                    break;
                }
                Html.append("<table>");
                for (String[] Field : Data)
                    if (Field[0].equals("course") && Field[1].equals(Form.get("school_type"))
                            && Field[2].equals(Form.get("dept_no")) && Field[3].equals(Form.get("syear"))) {
                        int Vacancy = Integer.parseInt(Field[6]) - Integer.parseInt(Field[7]);
                        Html.append("<tr>");
                        for (String Cell : new String[]{Field[4], Field[5], Field[6], Field[7], Vacancy > 0 ? "" + Vacancy : "額滿"})
                            Html.append("<td rowspan=\"1\">").append(Cell).append("</td>");
                        Html.append("</tr>\n");
                    }
                Html.append("</table>");
                break;
            default:
                Html.append("404");
        }
        byte[] Body = Html.append("</body></html>").toString().getBytes(BIG5);
        Exchange.getResponseHeaders().set("Content-Type", "text/html; charset=Big5");
        Exchange.sendResponseHeaders(200, Body.length);
        try (OutputStream Out = Exchange.getResponseBody()) {
            Out.write(Body);
        }
    }

    /* Signs the account out on every session */
    private void SignOut(String Account) {
        if (!Account.isEmpty())
            Sessions.replaceAll((Id, Who) -> Who.equals(Account) ? "" : Who);
    }

    private static String[] Find(List<String[]> Data, String StuNo) {
        for (String[] Field : Data)
            if (Field[0].equals("account") && Field[1].equals(StuNo))
                return Field;
        return null;
    }

    private static String GetSession(String Cookie) {
        if (Cookie != null)
            for (String Pair : Cookie.split(";"))
                if (Pair.trim().startsWith("PHPSESSID="))
                    return Pair.trim().substring("PHPSESSID=".length());
        return "";
    }

    private static Map<String, String> ReadForm(String Body) throws IOException {
        Map<String, String> Form = new HashMap<>();
        for (String Pair : Body.split("&"))
            if (Pair.contains("="))
                Form.put(URLDecoder.decode(Pair.substring(0, Pair.indexOf('=')), "Big5"), URLDecoder.decode(Pair.substring(Pair.indexOf('=') + 1), "Big5"));
        return Form;
    }

    private static String Sha256(String Text) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

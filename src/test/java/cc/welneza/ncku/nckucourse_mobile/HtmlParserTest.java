/*
 * Unit tests for HtmlParser and POST_DATA with fixed input. A whole page is fed to StreamIn and
 * the public fields and lists it fills are compared, and a form body is built and its query string
 * checked.
 */
package cc.welneza.ncku.nckucourse_mobile;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HtmlParserTest {
    @Test
    public void ReadsAlertRedirectionFramesAndForms() {
        HtmlParser Redirect = new HtmlParser();
        // Names, links and the redirect target come back lowercased and the alert message keeps
        // its quotes. The form after the redirect script gives no form entry.
        Redirect.StreamIn("<html><iframe id=\"Main\" src=\"Frame.php\"></iframe><script>alert('時間到');"
                + "location.href=\"./Index.php\";</script><form name=\"f\" method=\"post\" action=\"a.php\"></form></html>");
        assertEquals("'時間到'", Redirect.Msg);
        assertTrue(Redirect.IsRedirection);
        assertEquals("./index.php", Redirect.Redirection);
        assertEquals(Arrays.asList("main"), Redirect.FrameName);
        assertEquals(Arrays.asList("frame.php"), Redirect.FrameLink);
        assertTrue(Redirect.FormName.isEmpty());

        HtmlParser Forms = new HtmlParser();
        Forms.StreamIn("<html><form name=\"Login\" method=\"POST\" action=\"login.php\"><input name=\"x\"></form>"
                + "<form name=\"s\" method=\"get\" action=\"s.php\">b</form></html>");
        assertEquals(Arrays.asList("login", "s"), Forms.FormName);
        assertEquals(Arrays.asList(true, false), Forms.IsFormPOST);
        assertEquals(Arrays.asList("login.php", "s.php"), Forms.FormLink);
        assertEquals(Arrays.asList("<input name=\"x\">", "b"), Forms.FormBody);
    }

    @Test
    public void PostDataEncodesInBig5() {
        // Non-ASCII values are percent-encoded as Big5 bytes, and the key=value pairs are joined
        // by & in the order they were added.
        assertEquals("stu_no=F7&dept=%B8%EA%A4%75%A8%74", new POST_DATA().AddKey("stu_no", "F7").AddKey("dept", "資工系").GetPostQuery());
    }
}

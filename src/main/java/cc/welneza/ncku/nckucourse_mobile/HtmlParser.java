/*
 * Scans a course-system HTML page with plain string searches, not a DOM, and fills public lists
 * for the caller to read. StreamIn works on a lowercased copy, so every extracted value is
 * lowercase except changesrc link targets, which are cut from the original text. Iframes and an
 * alert message are always read. A location.href redirect, when present, takes the place of form
 * and link parsing. Entries at equal indexes in the form lists, or in ahrefName and ahrefLink,
 * belong together.
 */
package cc.welneza.ncku.nckucourse_mobile;

import java.util.ArrayList;

public class HtmlParser {
    public String Msg;
    public String Redirection;
    public ArrayList<String> FrameLink = new ArrayList<>();
    public ArrayList<String> FrameName = new ArrayList<>();
    public int FrameCounter = 0;
    boolean IsRedirection = false;
    public ArrayList<String> FormName = new ArrayList<>();
    public ArrayList<String> FormBody = new ArrayList<>();
    public ArrayList<String> FormLink = new ArrayList<>();
    public ArrayList<Boolean> IsFormPOST = new ArrayList<>();
    public int FormCounter = 0;
    public ArrayList<String> ahrefLink = new ArrayList<>();
    public ArrayList<String> ahrefName = new ArrayList<>();
    public int ahrefCounter = 0;
    /**
     * Returns the trimmed text between the first double quote at or after Start and the next one.
     * For example, starting at name in name="f1" yields f1. A pair of quotes must follow Start.
     */
    private String GetStringInQuoMark(String HTML, int Start) {
        int Left = HTML.indexOf("\"", Start) + 1;
        int Right = HTML.indexOf("\"", Left);
        return HTML.substring(Left, Right).trim();
    }
    private String GetStringInBrackets(String HTML, int Start) {
        int Left = HTML.indexOf("(", Start) + 1;
        int Right = HTML.indexOf(")", Left);
        return HTML.substring(Left, Right).trim();
    }
    public void StreamIn(String HTML) {
        int StrIndex;
        int TempInt;
        String lower = HTML.toLowerCase();
        StrIndex = lower.indexOf("<iframe id=", 0);
        // A match at index 0 ends the loop just like no match, since only positive indexes
        // continue.
        while (StrIndex > 0) {
            FrameName.add(GetStringInQuoMark(lower, StrIndex));
            StrIndex = lower.indexOf("src", StrIndex);
            FrameLink.add(GetStringInQuoMark(lower, StrIndex));
            StrIndex++;
            StrIndex = lower.indexOf("<iframe id=", StrIndex);
        }
        StrIndex = lower.indexOf("alert(", 0);
        if (StrIndex > 0) Msg = GetStringInBrackets(lower, StrIndex);
        StrIndex = lower.indexOf("location.href", 0);
        if (StrIndex > 0) {
            Redirection = GetStringInQuoMark(lower, StrIndex);
            IsRedirection = true;
        } else {
            StrIndex = lower.indexOf("form name", 0);            //Load Form
            while (StrIndex > 0) {
                // The first name found is the one inside form name, so its quoted value becomes
                // the form's name.
                StrIndex = lower.indexOf("name", StrIndex);
                FormName.add(GetStringInQuoMark(lower, StrIndex));
                StrIndex = lower.indexOf("method", StrIndex);
                IsFormPOST.add(GetStringInQuoMark(lower, StrIndex).equals("post"));
                StrIndex = lower.indexOf("action", StrIndex);
                FormLink.add(GetStringInQuoMark(lower, StrIndex));
                // The body runs from just after the > that closes the form tag up to </form>,
                // excluding both.
                TempInt = lower.indexOf(">", StrIndex) + 1;
                StrIndex = lower.indexOf("</form>", TempInt);
                FormBody.add(lower.substring(TempInt, StrIndex));
                StrIndex = lower.indexOf("form name", StrIndex);
            }

            // Collapse headings, each followed by its changesrc links; links before any heading are read too
            TempInt = lower.indexOf("<a data-toggle=\"collapse\"", 0);
            // Each pass turns one collapse heading into an entry with an empty link and its text
            // in parentheses, then collects changesrc links until the next heading. With no
            // heading at all, TempInt stays -1 and one pass collects every changesrc link.
            do {
                int Temp2 = TempInt;
                if (TempInt > 0) {
                    TempInt = lower.indexOf(">", TempInt) + 1;
                    Temp2 = lower.indexOf("<", TempInt);
                    ahrefLink.add("");
                    ahrefName.add("(" + lower.substring(TempInt, Temp2) + ")");
                }

                TempInt = lower.indexOf("<a data-toggle=\"collapse\"", TempInt);
                StrIndex= lower.indexOf("changesrc(\"",Temp2);
                while (StrIndex>0&&(TempInt>StrIndex|| TempInt<0)) {
                    // The link starts two characters after the first quote-dot pair following the
                    // call, so changesrc("./x.php") gives /x.php.
                    Temp2 = lower.indexOf("\".", StrIndex) + 2;
                    StrIndex = lower.indexOf("\"", Temp2);
                    ahrefLink.add(HTML.substring(Temp2, StrIndex));
                    Temp2 = lower.indexOf(">", StrIndex) + 1;
                    StrIndex = lower.indexOf("<", Temp2);
                    ahrefName.add(lower.substring(Temp2, StrIndex));
                    StrIndex= lower.indexOf("changesrc(\"",StrIndex);
                }

            } while (TempInt > 0);

        }
    }
}

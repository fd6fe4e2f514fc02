/*
 * Builds a URL-encoded key=value form body for NetworkModule.SetPostData.
 */
package cc.welneza.ncku.nckucourse_mobile;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class POST_DATA {
    private String Post = null;
    private String Charset = "Big5";

    public POST_DATA SetCharSet(String CharsetName) {
        Charset = CharsetName;
        return this;
    }
    /**
     * Encodes both parts in Charset and joins them with "&". For example,
     * AddKey("a","1").AddKey("b","x y") gives a=1&b=x+y. A key whose charset is unsupported is
     * skipped.
     */
    public POST_DATA AddKey(String Name, String Value) {
        String EncodedQuery = null;
        try {
            EncodedQuery = URLEncoder.encode(Name, Charset) + "=" + URLEncoder.encode(Value, Charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return this;
        }
        if (Post != null) {
            Post += "&" + EncodedQuery;
        } else {
            Post = EncodedQuery;
        }

        return this;
    }

    public String GetPostQuery() {
        return (Post == null ? "" : Post);
    }

}

/*
 * Scans the text once, copying characters and replacing each recognised entity between an
 * ampersand and the next semicolon with its character; anything unrecognised is copied unchanged.
 */
package info.alvorio.mms.util.text;

/**
 * Undoes one level of HTML character escaping (&amp;lt; &amp;gt; &amp;quot; &amp;apos; &amp;amp;
 * and numeric references) in text that came from a web form.
 */
public class TextConverter {

    public static String convert(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            // A reference needs at least one and at most nine characters between & and ;, so &;
            // and long runs such as &verylongname; are copied as text; for &amp;, end - i is 4.
            if (end > i + 1 && end - i <= 10) {
                String ref = text.substring(i + 1, end);
                String rep = null;
                if ("lt".equals(ref)) {
                    rep = "<";
                } else if ("gt".equals(ref)) {
                    rep = ">";
                } else if ("quot".equals(ref)) {
                    rep = "\"";
                } else if ("apos".equals(ref)) {
                    rep = "'";
                } else if ("amp".equals(ref)) {
                    rep = "&";
                } else if (ref.startsWith("#")) {
                    try {
                        // #x or #X means hex, otherwise decimal; &#65; and &#x41; both give A.
                        int cp = ref.startsWith("#x") || ref.startsWith("#X")
                                ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
                        rep = new String(Character.toChars(cp));
                    } catch (IllegalArgumentException e) {
                        rep = null;
                    }
                }
                if (rep != null) {
                    sb.append(rep);
                    i = end + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}

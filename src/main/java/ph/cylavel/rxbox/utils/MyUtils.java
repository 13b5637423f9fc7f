/*
 * Turns an ordered list of string pairs into application/x-www-form-urlencoded text, with each key
 * and value escaped.
 */
package ph.cylavel.rxbox.utils;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class MyUtils {

    /**
     * Builds "k1=v1&k2=v2" in list order, with keys and values URL-encoded in UTF-8. A null key
     * or value throws NullPointerException.
     */
    public static String getQuery(List<Pair<String, String>> params) {
        StringBuilder result = new StringBuilder();
        try {
            for (Pair<String, String> pair : params) {
                // The separator goes before every pair except the first. An empty list gives "",
                // and a single pair gives "k=v" with no '&'.
                if (result.length() > 0) result.append("&");
                // URLEncoder turns a space into '+' and '&' into %26, so the value "a b&c" becomes
                // "a+b%26c" and cannot split the query.
                result.append(URLEncoder.encode(pair.first, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.second, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new RuntimeException(e);
        }
        return result.toString();
    }
}

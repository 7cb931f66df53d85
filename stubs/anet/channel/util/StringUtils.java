// Stand-in for the push SDK's networking library (not served): its string helper.
package anet.channel.util;

public class StringUtils {

    public static boolean isNotBlank(String str) {
        return str != null && !str.trim().isEmpty();
    }
}

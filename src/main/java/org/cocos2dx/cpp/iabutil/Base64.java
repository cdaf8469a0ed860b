package org.cocos2dx.cpp.iabutil;

/**
 * Standard Base64 (padded, on one line) for the receipt server's requests and answers.
 */
public class Base64 {
    /**
     * NO_WRAP gives no line breaks, not even a trailing newline.
     */
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}

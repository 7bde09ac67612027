/*
 * Appends a number formatted by SipEngine.intToString and then a separator, and returns the same
 * builder so calls can nest, as in the log messages built by GsmCodec and LogThread.
 */
package com.lanmelio.mizudroid.sipstack;

public abstract class LogUtil2 {
    public static StringBuilder appendNumber(int nu, StringBuilder sb, String addstr) {
        sb.append(SipEngine.intToString(nu));
        sb.append(addstr);
        return sb;
    }
}

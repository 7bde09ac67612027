/*
 * Appends an integer's decimal text to a builder, then logs the builder's whole contents.
 */
package com.lanmelio.mizudroid.sipstack;

public abstract class LogHelper {
    public static void appendAndLog(int value, StringBuilder sb, SipEngine client, int priority, boolean IOP) {
      sb.append(Integer.toString(value));
      client.log(priority, sb.toString(), IOP);
    }
}

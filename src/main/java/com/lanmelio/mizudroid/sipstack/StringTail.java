/*
 * Returns the i-th character counted from the end; an i of 1 gives the last character.
 */
package com.lanmelio.mizudroid.sipstack;

public abstract class StringTail {
    public static char charFromEnd(int i, String s) {
        return s.charAt(s.length() - i);
    }
}

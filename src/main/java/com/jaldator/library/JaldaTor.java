package com.jaldator.library;

/**
 * The gateway client's settings: with debug on, each reply also carries the parameters sent and
 * the raw text received (setSentdata, setRecvdata).
 */
public class JaldaTor {
    public static boolean debug = false;
}

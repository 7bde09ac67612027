package com.lanmelio.mizudroid.licence;

/**
 * Stand-in for the stack's licence server, which is not here: it refuses every key, so the
 * stack runs as it runs without a licence.
 */
public final class LicenceServer
{
    public static boolean check(String key)
    {
        return false;
    }
}

package com.lanmelio.mizudroid.sipstack;

/** What hears that the user granted a permission the stack asked for. */
public abstract class PermissionCallback
{
    public abstract void onGranted();
}

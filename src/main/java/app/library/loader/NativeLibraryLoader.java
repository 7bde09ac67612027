/*
 * Supplies ReLinker with loading, name mapping and ABI lookup backed directly by System.load,
 * System.loadLibrary and the Build fields.
 */
package app.library.loader;

import android.os.Build;

import app.device.settings.TextUtils2;

import com.getkeepsafe.relinker.ReLinker;

public final class NativeLibraryLoader implements ReLinker.LibraryLoader {

    @Override
    public void loadLibrary(String lib) {
        System.loadLibrary(lib);
    }

    @Override
    public void loadPath(String path) {
        System.load(path);
    }

    @Override
    public String mapLibraryName(String lib) {
        // A name already in "libfoo.so" form is returned unchanged, and anything else goes through
        // System.mapLibraryName, which yields "libfoo.so" on Android.
        if (lib.startsWith("lib") && lib.endsWith(".so")) {
            return lib;
        }
        return System.mapLibraryName(lib);
    }

    @Override
    public String[] supportedAbis() {
        // Prefers SUPPORTED_ABIS and falls back to CPU_ABI, plus CPU_ABI2 when that is non-empty.
        if (Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS;
        }
        if (TextUtils2.isEmpty(Build.CPU_ABI2)) {
            return new String[]{ Build.CPU_ABI };
        }
        return new String[]{ Build.CPU_ABI, Build.CPU_ABI2 };
    }

    @Override
    public String unmapLibraryName(String lib) {
        // Drops the three-character "lib" prefix and ".so" suffix, so "libfoo.so" gives "foo". A
        // name shorter than six characters throws.
        return lib.substring(3, lib.length() - 3);
    }
}

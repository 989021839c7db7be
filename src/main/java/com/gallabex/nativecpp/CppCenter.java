/*
 * Exposes static native methods backed by the gamecppDll library, which the static block loads
 * once, when the class is first initialized, before any native call.
 */
package com.gallabex.nativecpp;

public class CppCenter {
    static {
        System.loadLibrary("gamecppDll");
    }

    public static native void start_profile();
    public static native void stop_profile();
    public static native void snapshot();
    public static native void dump_cpp();
    public static native void dump_cpp_file(String path);
    public static native void compare();
    public static native void set_data_path(String filepath);
}

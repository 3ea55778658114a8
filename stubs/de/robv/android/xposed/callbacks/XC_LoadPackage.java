/*
 * Stand-in for the Xposed API, which the phone's LSPosed provides at run time: what the framework
 * tells a module about the package it is loading.
 */
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {
    private XC_LoadPackage() {}

    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
    }
}

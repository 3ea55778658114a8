/*
 * Stand-in for the Xposed API, which the phone's LSPosed provides at run time: the entry point
 * that the framework calls for each loaded package.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}

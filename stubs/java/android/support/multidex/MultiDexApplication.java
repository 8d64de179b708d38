/*
 * Stand-in for android.support.multidex.MultiDexApplication (multidex, not served by any
 * registry). The host loads all classes from the class path, so there is no secondary dex to
 * install: it is a plain Application.
 */
package android.support.multidex;

import android.app.Application;

/**
 * An Application; multidex installation is not needed on the host.
 */
public class MultiDexApplication extends Application {
}

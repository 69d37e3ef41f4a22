/*
 * Application class for the app-shell build; all start-up work is inherited from NativeApp.
 */
package au.com.fenmenix.android.appshell;

import au.com.fenmenix.android.common.NativeApp;

public class Application extends NativeApp {
}

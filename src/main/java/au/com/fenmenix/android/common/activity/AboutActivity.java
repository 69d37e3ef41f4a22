/*
 * Shows an about screen whose text is the app's version details followed by a bundled
 * acknowledgements text. It first asks the package manager for this package's info, then fills a
 * single text view with the combined message, or with an error line if reading the resource fails.
 */
package au.com.fenmenix.android.common.activity;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import au.com.fenmenix.android.common.NativeApp;
import au.com.fenmenix.android.common.R;

import com.bugsnag.android.Bugsnag;

import java.io.InputStream;

public class AboutActivity extends Activity {

    TextView about_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Bugsnag.onActivityCreate(this);

        about_text = (TextView) findViewById(R.id.about_text);

        // pi stays null when there is no application or package manager, or when the package name
        // is not found; the else branch below then reports that no version info exists.
        PackageInfo pi = null;
        try {
            Application application = getApplication();
            if (application != null) {
                PackageManager pm = application.getPackageManager();
                if (pm != null) {
                    String packageName = getApplication().getPackageName();
                    pi = pm.getPackageInfo(packageName, 0);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String versionMessage;
        if (pi != null) {
            int versionCode = pi.versionCode;
            String versionString = pi.versionName;
            String packageName = pi.packageName;

            // Assumes the application object is a NativeApp; the build number comes from its
            // settings.
            String gitId = ((NativeApp) getApplication()).settings.getBuildNumber();

            // For example, versionName 1.2, versionCode 12 and build number abc gives "APK Version
            // 1.2 (versionCode: 12)", then the package and "Git: abc" on the next lines.
            versionMessage = String.format("APK Version %s (versionCode: %d)\nPackage: %s\nGit: %s\n",
                    versionString, versionCode, packageName, gitId);
        } else {
            versionMessage = String.format("No version info found.");
        }

        try {
            Resources res = getResources();
            InputStream in_s = res.openRawResource(R.raw.acknowledgements);
            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            in_s.close();

            // Two blank lines separate the version block from the acknowledgements.
            about_text.setText(versionMessage + "\n\n" + new String(b));
        } catch (Exception e) {
            // Any failure while reading or setting the text replaces the whole message, version
            // details included.
            about_text.setText("Error: can't show about message.");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.about, menu);
        return true;
    }

}

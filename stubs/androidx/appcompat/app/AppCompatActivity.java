// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: the
// activities run on the framework's own Activity, which holds every member they call.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}

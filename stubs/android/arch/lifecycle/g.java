// Stand-in for the support library's obfuscated ReportFragment, which no served package holds under
// this name. Nothing here observes the lifecycle, so there is nothing to inject.
package android.arch.lifecycle;

import android.app.Activity;

public class g {
    public static void a(Activity activity) {
    }
}

// Stand-in for the obfuscated base of the permission helper library (not served under this name):
// asks Android for the permissions through the activity and reports the outcome to a callback.
package com.a.a;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import java.util.ArrayList;
import java.util.List;

public class a {

    /** What the request came to. */
    public interface PermissionCallback {
        void onPermissionGranted();

        void onIndividualPermissionGranted(String[] grantedPermission);

        void onPermissionDenied();

        void onPermissionDeniedBySystem();
    }

    private final Activity activity;
    private final String[] permissions;
    private final int requestCode;
    private PermissionCallback callback;
    private boolean rationaleBefore;

    public a(Activity activity, String[] permissions, int requestCode) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    /** Calls back at once when every permission is held, else asks Android for the missing ones. */
    public void request(PermissionCallback callback) {
        this.callback = callback;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onPermissionGranted();
            return;
        }
        rationaleBefore = hasRationale();
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    /** The activity hands on its onRequestPermissionsResult here. */
    public void onRequestPermissionsResult(int code, String[] asked, int[] results) {
        if (code != requestCode || callback == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        for (int i = 0; i < asked.length && i < results.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(asked[i]);
            }
        }
        if (asked.length > 0 && granted.size() == asked.length) {
            callback.onPermissionGranted();
        } else if (!rationaleBefore && !hasRationale()) {
            callback.onPermissionDeniedBySystem();
        } else {
            if (!granted.isEmpty()) {
                callback.onIndividualPermissionGranted(granted.toArray(new String[0]));
            }
            callback.onPermissionDenied();
        }
    }

    /** Opens the app's page in the system settings. */
    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private boolean hasRationale() {
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }
}

// Stand-in for the permission helper library's storage request (not served under this name); all its
// work is in com.a.a.a.
package com.permissions.helper;

import android.app.Activity;

public class Storage extends com.a.a.a {
    public Storage(Activity activity, String[] permissions, int requestCode) {
        super(activity, permissions, requestCode);
    }
}

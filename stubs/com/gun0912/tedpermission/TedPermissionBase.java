// Stand-in for TedPermission 2 (com.gun0912.tedpermission), not the original library: the grant
// check through checkSelfPermission.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;

public class TedPermissionBase {

    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
}

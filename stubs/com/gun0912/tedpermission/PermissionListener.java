// Stand-in for TedPermission 2 (com.gun0912.tedpermission), not the original library.
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}

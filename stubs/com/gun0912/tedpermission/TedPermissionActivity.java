// Stand-in for TedPermission 2 (com.gun0912.tedpermission), not the original library: a see-through
// activity that shows the rationale, requests the permissions, offers the denied dialog with the
// app settings, and reports the outcome to the listener.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class TedPermissionActivity extends Activity {

    static final String PERMISSIONS = "permissions";
    static final String RATIONALE_TITLE = "rationale_title";
    static final String RATIONALE_MESSAGE = "rationale_message";
    static final String RATIONALE_CONFIRM = "rationale_confirm";
    static final String DENIED_TITLE = "denied_title";
    static final String DENIED_MESSAGE = "denied_message";
    static final String DENIED_CLOSE = "denied_close";
    static final String SETTING_BUTTON = "setting_button";
    static final String SETTING_TEXT = "setting_text";
    private static final int REQUEST_PERMISSIONS = 10;
    private static final int REQUEST_SETTING = 11;

    static PermissionListener listener;

    private String[] permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getIntent().getStringArrayExtra(PERMISSIONS);
        if (savedInstanceState != null) return;
        String rationale = getIntent().getStringExtra(RATIONALE_MESSAGE);
        if (rationale == null) {
            requestPermissions(permissions, REQUEST_PERMISSIONS);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra(RATIONALE_TITLE))
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(getIntent().getStringExtra(RATIONALE_CONFIRM),
                        (dialog, which) -> requestPermissions(permissions, REQUEST_PERMISSIONS))
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> denied = denied();
        String message = getIntent().getStringExtra(DENIED_MESSAGE);
        if (denied.isEmpty() || message == null) {
            report(denied);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra(DENIED_TITLE))
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getIntent().getStringExtra(DENIED_CLOSE), (dialog, which) -> report(denied));
        if (getIntent().getBooleanExtra(SETTING_BUTTON, false)) {
            builder.setPositiveButton(getIntent().getStringExtra(SETTING_TEXT), (dialog, which) ->
                    startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)), REQUEST_SETTING));
        }
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTING) report(denied());
    }

    private List<String> denied() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!TedPermissionBase.isGranted(this, permission)) denied.add(permission);
        }
        return denied;
    }

    private void report(List<String> denied) {
        PermissionListener target = listener;
        listener = null;
        finish();
        overridePendingTransition(0, 0);
        if (target == null) return;
        if (denied.isEmpty()) target.onPermissionGranted();
        else target.onPermissionDenied(denied);
    }
}

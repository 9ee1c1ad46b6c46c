// Stand-in for TedPermission 2 (com.gun0912.tedpermission), not the original library: the builder
// that reports granted permissions at once and asks for the others through TedPermissionActivity.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class TedPermission extends TedPermissionBase {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private final Intent intent;
        private PermissionListener listener;
        private String[] permissions = new String[0];

        Builder(Context context) {
            this.context = context;
            intent = new Intent(context, TedPermissionActivity.class);
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setRationaleTitle(String text) {
            intent.putExtra(TedPermissionActivity.RATIONALE_TITLE, text);
            return this;
        }

        public Builder setRationaleMessage(String text) {
            intent.putExtra(TedPermissionActivity.RATIONALE_MESSAGE, text);
            return this;
        }

        public Builder setRationaleConfirmText(String text) {
            intent.putExtra(TedPermissionActivity.RATIONALE_CONFIRM, text);
            return this;
        }

        public Builder setDeniedTitle(int textId) {
            intent.putExtra(TedPermissionActivity.DENIED_TITLE, context.getString(textId));
            return this;
        }

        public Builder setDeniedMessage(String text) {
            intent.putExtra(TedPermissionActivity.DENIED_MESSAGE, text);
            return this;
        }

        public Builder setDeniedCloseButtonText(String text) {
            intent.putExtra(TedPermissionActivity.DENIED_CLOSE, text);
            return this;
        }

        public Builder setGotoSettingButton(boolean show) {
            intent.putExtra(TedPermissionActivity.SETTING_BUTTON, show);
            return this;
        }

        public Builder setGotoSettingButtonText(String text) {
            intent.putExtra(TedPermissionActivity.SETTING_TEXT, text);
            return this;
        }

        /**
         * With no permissions set, this stub finds nothing to ask for and reports them granted at
         * once, whereas TedPermission throws IllegalArgumentException asking for setPermissions().
         */
        public void check() {
            if (isGranted(context, permissions)) {
                listener.onPermissionGranted();
                return;
            }
            TedPermissionActivity.listener = listener;
            intent.putExtra(TedPermissionActivity.PERMISSIONS, permissions);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}

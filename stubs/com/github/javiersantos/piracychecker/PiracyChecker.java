// Stand-in for PiracyChecker (com.github.javiersantos), not the original library: checks, through
// PackageManager, that the app's signing certificate (Base64 of its SHA-1) is one of those given,
// that it was installed by one of the allowed stores and that it is not a debuggable build, and
// calls the do-not-allow callback with the first check that fails.
package com.github.javiersantos.piracychecker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.github.javiersantos.piracychecker.callbacks.DoNotAllowCallback;
import com.github.javiersantos.piracychecker.enums.Display;
import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PiracyChecker {
    private final Context context;
    private final List<String> signatures = new ArrayList<>();
    private final List<InstallerID> installers = new ArrayList<>();
    private boolean debugCheck;
    private DoNotAllowCallback doNotAllowCallback;

    public PiracyChecker(Context context) {
        this.context = context;
    }

    /** Only matters without a do-not-allow callback; the app always sets one. */
    public PiracyChecker display(Display display) {
        return this;
    }

    public PiracyChecker enableSigningCertificates(String... signatures) {
        this.signatures.addAll(Arrays.asList(signatures));
        return this;
    }

    public PiracyChecker enableInstallerId(InstallerID... installers) {
        this.installers.addAll(Arrays.asList(installers));
        return this;
    }

    public PiracyChecker enableDebugCheck() {
        debugCheck = true;
        return this;
    }

    public PiracyChecker doNotAllowCallback(DoNotAllowCallback callback) {
        doNotAllowCallback = callback;
        return this;
    }

    public void start() {
        PiracyCheckerError error = check();
        // A failed check with no do-not-allow callback ends here with nothing shown, whereas the
        // library itself then shows its own dialog or activity, as chosen through display.
        if (error != null && doNotAllowCallback != null) {
            doNotAllowCallback.doNotAllow(error, null);
        }
    }

    private PiracyCheckerError check() {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        if (!signatures.isEmpty() && !validSignature(pm, packageName)) {
            return PiracyCheckerError.SIGNATURE_NOT_VALID;
        }
        if (!installers.isEmpty()) {
            String installer = pm.getInstallerPackageName(packageName);
            boolean allowed = false;
            for (InstallerID id : installers) {
                allowed |= installer != null && id.toIDs().contains(installer);
            }
            if (!allowed) {
                return PiracyCheckerError.INVALID_INSTALLER_ID;
            }
        }
        if (debugCheck && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return PiracyCheckerError.USING_DEBUG_APP;
        }
        return null;
    }

    private boolean validSignature(PackageManager pm, String packageName) {
        try {
            Signature[] certificates = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (certificates == null) {
                return false;
            }
            for (Signature certificate : certificates) {
                byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(certificate.toByteArray());
                if (signatures.contains(Base64.encodeToString(sha1, Base64.NO_WRAP))) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return false;
        }
        return false;
    }
}

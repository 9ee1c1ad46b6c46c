/*
 * Shows a crash log, whose file path arrives in the "LogMessage" intent extra, beside the device
 * details, and lets the user share or delete that file. filePath is filled in only by a runnable
 * posted to the log view, and the share and delete handlers do nothing while it is still null.
 * Deleting first asks for confirmation in an alert that stays open until a button is pressed. The
 * screen closes only when the delete succeeds.
 */
package com.vn.solnotro.vtools;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;

import com.balsikandar.crashreporter.utils.AppUtils;
import com.balsikandar.crashreporter.utils.FileUtils;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.io.File;

public class Activity_Crash extends AppCompatActivity {
    /**
     * Null until the posted runnable reads the intent extra, and it stays null if that extra is
     * absent.
     */
    private String filePath;
    private AppCompatTextView appInfo;
    private AppCompatTextView textView;

    private void shareCrashReport(final String filePath) {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TEXT, appInfo.getText().toString());
        intent.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(getApplicationContext(), new File(filePath)));
        // Wrapping the intent in a chooser makes the app picker appear every time instead of
        // reusing a default app.
        startActivity(Intent.createChooser(intent, getString(R.string.logs_share_title)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);
        new GeoUtility().getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));
        final IcDrawableCustom icDrawableCustom = new IcDrawableCustom(this);
        // Back button
        final AppCompatImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setImageDrawable(icDrawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        imgBack.setOnClickListener(view -> finish());
        TooltipCompat.setTooltipText(imgBack, getString(R.string.tooltip_back));
        // Delete button
        final AppCompatImageView imgDeleteLog = findViewById(R.id.imgDeleteLog);
        imgDeleteLog.setImageDrawable(icDrawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_delete));
        imgDeleteLog.setOnClickListener(view -> {
            final AtNotifyCustom atNotifyCustom = new AtNotifyCustom(this);
            // The alert has infinite duration, so it stays until the user taps Cancel, which only
            // hides it, or Accept.
            atNotifyCustom.AtBuilder(getString(R.string.confirm_title), getString(R.string.logs_delete_confirm_msg), R.color.alert_warning)
                    .enableInfiniteDuration(true)
                    .addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton, v -> Alerter.hide())
                    .addButton(getString(R.string.btn_accept).toUpperCase(), R.style.AlertButton, v -> {
                        Alerter.hide();
                        // The null check comes first so delete is never called with a missing
                        // path. If deletion fails, the alert closes but the log stays on screen.
                        if (filePath != null && FileUtils.delete(filePath)) {
                            finish();
                        }
                    })
                    .show();
        });
        TooltipCompat.setTooltipText(imgDeleteLog, getString(R.string.tooltip_delete));
        // Share button
        final AppCompatImageView imgShareLog = findViewById(R.id.imgShareLog);
        imgShareLog.setImageDrawable(icDrawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_share));
        imgShareLog.setOnClickListener(view -> {
            // Taps before the path is known, or when no path was passed, are ignored.
            if (filePath != null) {
                shareCrashReport(filePath);
            }
        });
        TooltipCompat.setTooltipText(imgShareLog, getString(R.string.tooltip_share));
        appInfo = findViewById(R.id.appInfo);
        // This text is also what shareCrashReport sends, because it reads it back from this view.
        appInfo.setText(AppUtils.getDeviceDetails(this));
        textView = findViewById(R.id.logMessage);
        // post queues the read on the UI thread to run after onCreate returns; until it runs,
        // share and delete see a null path and do nothing.
        textView.post(() -> {
            if (getIntent() != null) {
                // The extra holds a file path, not the log text; the text is read from that file.
                filePath = getIntent().getStringExtra("LogMessage");
                if (filePath != null) {
                    File logFile = new File(filePath);
                    textView.setText(FileUtils.readFromFile(logFile));
                }
            }
        });
    }
}

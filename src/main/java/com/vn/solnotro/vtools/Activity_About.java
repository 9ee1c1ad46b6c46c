/*
 * Shows an about screen with the app version, styled fonts, a back icon and four contact buttons
 * that each hand off to another app through an intent. onCreate sets the fonts through
 * GeoUtility's font helper and routes all four buttons to this activity's onClick, which picks an
 * action by view id. The edition reported by ClientSidCrypto decides whether the call entry and
 * the free plan note stay visible.
 */
package com.vn.solnotro.vtools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.TooltipCompat;

import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;

public class Activity_About extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_about);

        GeoUtility global = new GeoUtility();
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));
        global.getFontsUtil().applyTypefaceRobotoCondensedThin(findViewById(R.id.txtAppName));

        TextView txtAppVersion = findViewById(R.id.txtAppVersion);
        // The version text is fixed here and inserted into the lic_about_version format string.
        txtAppVersion.setText(getString(R.string.lic_about_version, "4.0.6"));
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtAppVersion);

        AppCompatImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(view -> finish());
        imgBack.setImageDrawable(new IcDrawableCustom(this).IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        TooltipCompat.setTooltipText(imgBack, getString(R.string.tooltip_back));

        AppCompatButton btnCall = findViewById(R.id.btnCall);
        // All four contact buttons share onClick, so adding a button means adding its id as a case
        // there.
        btnCall.setOnClickListener(this);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnCall);

        AppCompatButton btnEmail = findViewById(R.id.btnEmail);
        btnEmail.setOnClickListener(this);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnEmail);

        AppCompatButton btnMessenger = findViewById(R.id.btnMessenger);
        btnMessenger.setOnClickListener(this);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnMessenger);

        AppCompatButton btnFacebook = findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(this);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnFacebook);

        // Call support and the free plan note are only shown for edition 0
        if (ClientSidCrypto.getEdition() != 0) {
            // Hiding btnCall means the call case in onClick cannot be reached from the screen in
            // other editions.
            findViewById(R.id.txtCall).setVisibility(View.GONE);
            findViewById(R.id.btnCall).setVisibility(View.GONE);
            findViewById(R.id.txtAboutFreePlan).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Ids without a case fall through and nothing happens.
        switch (view.getId()) {
            case R.id.btnCall:
                // ACTION_DIAL only opens the dialer with the number filled in and does not place
                // the call, so no call permission is needed.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+84000000000", null)));
                break;

            case R.id.btnEmail:
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps; the
                // recipient goes in EXTRA_EMAIL, which must be a String array.
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                // Without an app that handles the intent, startActivity would throw
                // ActivityNotFoundException; this check makes the tap do nothing instead.
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.btn_email)));
                }
                break;

            case R.id.btnMessenger:
                // ACTION_VIEW on an https URI opens the page in whichever installed app handles
                // that link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.messenger.com/t/ExamplePage")));
                break;

            case R.id.btnFacebook:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage")));
                break;
        }
    }
}

/*
 * Collects device identity and hardware details and hands them back as an encrypted JSON package.
 * getEncryptedInfo calls buildDeviceJson, which gives up unless getImei finds an identifier. On
 * Android 10 and later that identifier is the Wi-Fi MAC; before that it is the modem identifier of
 * each slot, sorted and joined with "|". buildDeviceInfo adds OS and maker details, a root check,
 * the Wi-Fi MAC, a size class and, where permitted, the phone number; the whole JSON text is then
 * encrypted with ClientSidCrypto and stored under DATA_PACKAGE. Separately, getDeviceSalt derives
 * a process-wide cached string from ANDROID_ID.
 */
package com.vn.solnotro.vtools.Utility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * A public static flag that isDeviceRooted does not update; that method computes its answer on
     * each call.
     */
    public static boolean rooted = false;

    private final TelephonyManager telephonyManager;
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
        // The service may be null on some devices, so each use checks it first.
        this.telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    // <Key>
    public final static String
            CLIENT_SID_KEY = "client_sid",
            CLIENT_ACTIVE_KEY = "client_active",
            CLIENT_LIMITATION_KEY = "client_limitation",
            DATE_NOW_KEY = "date_now",
            DAYS_COUNT_KEY = "days_count",
            VERSION_RELEASED_KEY = "version_released",
            FORCE_UPDATE_KEY = "force_update",
            BLOCKED_KEY = "blocked",
            DECODE_KEY = "decode",
            VERSION_CODE_KEY = "VERSION_CODE", VERSION_NAME_KEY = "VERSION_NAME",
            INFO_PACKAGE_KEY = "INFO_PACKAGE", DATA_PACKAGE_KEY = "DATA_PACKAGE";
    // </Key>

    @SuppressLint("HardwareIds")
    public static String getDeviceSalt(ContentResolver contentResolver) {
        // Computed once per process and kept in the static cache, so later calls return the first
        // result and ignore their resolver argument.
        if (deviceIdCache == null) {
            try {
                if (contentResolver != null)
                    deviceIdCache = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (deviceIdCache != null) {
                deviceIdCache = deviceIdCache.toUpperCase();
                // The upper-cased ID appears three times around two fixed fragments after a
                // leading underscore, e.g. ID "ab" gives "_ABA1B3C5AB2D4E6FAB".
                deviceIdCache = "_" + deviceIdCache + "A1B3C5" + deviceIdCache + "2D4E6F" + deviceIdCache;
            } else {
                // A null resolver or failed lookup yields this fixed fallback, which is cached
                // too, so the lookup is never retried.
                deviceIdCache = "_FUCKING";
            }
        }
        return deviceIdCache;
    }
    /**
     * Static, so the cached salt is shared by every DeviceInfo instance and the static method.
     */
    private static String deviceIdCache;

    @SuppressLint("HardwareIds")
    private String getImei() {
        ArrayList<String> imeiList = new ArrayList<>();
        // From Android 10 ordinary apps cannot read the IMEI, so the Wi-Fi MAC stands in as the
        // single identifier there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String wifiMacAddress = getWifiMacAddress();
            // Rejects short or zeroed MACs: "02:00:00:00:00:00" contains "00:00:00:00:00" and
            // makes the method return null.
            if (wifiMacAddress != null && wifiMacAddress.length() > 10 && !wifiMacAddress.contains("00:00:00:00:00")) {
                imeiList.add(wifiMacAddress.toUpperCase());
            } else {
                return null;
            }
        }
        else {
            // Without READ_PHONE_STATE the method returns null instead of letting the telephony
            // call throw.
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                return null;
            }

            if (telephonyManager == null) return null;
            // One bad slot (null, ten characters or fewer, or containing ten zeros) makes the
            // whole method return null rather than skipping that slot.
            for (int i = 0; i < telephonyManager.getPhoneCount(); i++) {
                String imei;
                // getImei takes a slot index from Android 8; older releases use getDeviceId with
                // the slot index instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = telephonyManager.getImei(i);
                    if (imei != null && imei.length() > 10 && !imei.contains("0000000000"))
                        imeiList.add(imei);
                    else
                        return null;
                } else {
                    imei = telephonyManager.getDeviceId(i);
                    if (imei != null && imei.length() > 10 && !imei.contains("0000000000"))
                        imeiList.add(imei);
                    else
                        return null;
                }
            }
        }

        if (imeiList.size() == 0) return null;
        // A single identifier is returned as is; several are sorted first so slot order does not
        // matter, e.g. slots "B1" and "A1" give "A1|B1".
        if (imeiList.size() == 1) return imeiList.get(0);
        Collections.sort(imeiList);
        StringBuilder stringBuilder = new StringBuilder();
        for (int i=0; i<imeiList.size(); i++) {
            stringBuilder.append(imeiList.get(i));
            if (i < imeiList.size() - 1) stringBuilder.append("|");
        }

        return stringBuilder.toString();
    }

    public static boolean isDeviceRooted() {
        // True as soon as an "su" file exists under any of these directories; no permission is
        // needed.
        String[] paths = { "/sbin/", "/system/bin/", "/system/xbin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/" };
        for (String path : paths) {
            if (new File(path + "su").exists()) return true;
        }
        return false;
    }

    private JSONObject buildDeviceInfo(Activity activity) {
        // A failing put stops filling but still returns the partial object instead of null.
        JSONObject JSONDeviceInfo = new JSONObject();
        try {
            // Build information
            JSONDeviceInfo.put("OSVersion", Build.VERSION.RELEASE);
            JSONDeviceInfo.put("BuildVersionSDK", Build.VERSION.SDK_INT);
            JSONDeviceInfo.put("Manufacturer", Build.MANUFACTURER);
            JSONDeviceInfo.put("Brand", Build.BRAND);
            JSONDeviceInfo.put("Model", Build.MODEL); // The end-user-visible name for the end product
            JSONDeviceInfo.put("DeviceRooted", isDeviceRooted());
            // WiFi MAC
            String wifiMAC = getWifiMacAddress();
            // The literal "NULL" is written when no MAC is found, so the WifiMac key is always
            // present.
            if (wifiMAC != null && wifiMAC.length() > 0)
                JSONDeviceInfo.put("WifiMac", wifiMAC.toUpperCase());
            else
                JSONDeviceInfo.put("WifiMac", "NULL");
            // DeviceType
            if (activity != null && activity.getWindowManager() != null)
                JSONDeviceInfo.put("DeviceType", this.getDeviceType(activity.getWindowManager()));
            // Phone No
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // The phone number is read only below Android 10 and with READ_PHONE_STATE; a null
                // number leaves the key out.
                if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) && telephonyManager != null) {
                    String myNumber = telephonyManager.getLine1Number();
                    if (myNumber != null) JSONDeviceInfo.put("PhoneNo", myNumber);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSONDeviceInfo;
    }
    private String getWifiMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Only the interface named wlan0 is considered; no wlan0, or any enumeration
                // error, returns null.
                if (intf.getName().toLowerCase().equalsIgnoreCase("wlan0")) {
                    byte[] mac_bytes = intf.getHardwareAddress();
                    if (mac_bytes == null) return null;
                    StringBuilder buf = new StringBuilder();
                    for (byte aByteData : mac_bytes) {
                        // Each byte becomes two upper-case hex digits and a colon, e.g. bytes 0x02
                        // and 0xAB give "02:AB:" before the trailing colon is dropped.
                        buf.append( String.format( "%02X:", aByteData ) );
                    }
                    if( buf.length() > 0 ) buf.deleteCharAt( buf.length() - 1 );
                    return buf.toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    private String getDeviceType( WindowManager windowManager)  {
        DisplayMetrics windowMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(windowMetrics);
        // Inches per axis are pixels over dpi, e.g. 1080x2340 at 400 dpi gives 2.7 and 5.85, a
        // diagonal of about 6.44, so "PHONE".
        float yInches= windowMetrics.heightPixels/windowMetrics.ydpi;
        float xInches= windowMetrics.widthPixels/windowMetrics.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        // Bands: above 10.1 TV, over 7 up to 10.1 TABLET, over 6.5 up to 7 PHABLET, 2 to 6.5
        // PHONE, under 2 WATCH.
        if (diagonalInches > 10.1) return "TV";
        else if (diagonalInches <= 10.1 && diagonalInches > 7  ) return "TABLET";
        else if (diagonalInches <= 7    && diagonalInches > 6.5) return "PHABLET";
        else if (diagonalInches <= 6.5  && diagonalInches >= 2 ) return "PHONE";
        else return "WATCH";
    }
    private JSONObject buildDeviceJson(Activity activity) {
        String imei = getImei();
        // With no usable identifier no package is built, and getEncryptedInfo returns null as
        // well.
        if (imei == null) return null;
        try {
            // Imei
            JSONObject deviceJson = new JSONObject();
            deviceJson.put("DEVICE_IMEI", imei);
            deviceJson.put("DEVICE_INFO", buildDeviceInfo(activity));
            return deviceJson;
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure is also shown to the user as an error toast when it has a message.
            if (e.getMessage() != null)
                Toasty.error(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return null;
    }
    public JSONObject getEncryptedInfo(Activity activity) {
        JSONObject deviceJson = buildDeviceJson(activity);
        if (deviceJson == null) return null;
        JSONObject result;
        try {
            result = new JSONObject();
            // The result has the single key DATA_PACKAGE; any exception during encryption makes
            // the method return null instead.
            result.put("DATA_PACKAGE", ClientSidCrypto.encrypt(deviceJson.toString(), "YOUR_DATA_PACKAGE_KEY"));
        } catch (Exception e) {
            return null;
        }
        return result;
    }
}

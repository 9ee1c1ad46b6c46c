/*
 * Reads a per-device client SID from stored preferences and formats it as three dot-joined groups.
 * It also provides AES-256 encrypt and decrypt helpers, a salted MD5 hash and an edition value.
 * getClientSid and hasClientSid share one lookup: the preference keyed by DEVICE_2 plus the device
 * salt is parsed as JSON, and when it holds INFO_PACKAGE that field is decrypted and parsed to
 * replace it before client_sid is checked. On any exception both return a fallback (null or false)
 * instead of throwing.
 */
package com.vn.solnotro.vtools.Utility.dialogs;

import android.content.ContentResolver;
import android.os.Build;

import com.github.mervick.aes_everywhere.legacy.Aes256;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Utility.DeviceInfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class ClientSidCrypto {
    public static final int EDITION_LITE = -1;
    public static final int EDITION_STANDARD = 0;
    public static final int EDITION_PRO = 1;
    public static int getEdition() {
        if ("lite".toUpperCase().equals("LITE")) {
            return EDITION_LITE;
        } else if ("lite".toUpperCase().equals("PRO")) {
            return EDITION_PRO;
        } else {
            return EDITION_STANDARD;
        }
    }
    /**
     * Needs at least nine characters, or it throws StringIndexOutOfBoundsException. Characters 3
     * to 5 are dropped, so ABCDEFGHIJKL gives ABC.GHI.JKL.
     */
    public String formatClientSid(String clientSid){
        // Joins the first three characters, characters 6-8 and the last three with dots
        return clientSid.substring(0,3) + "." + clientSid.substring(6,9) + "." + clientSid.substring(clientSid.length() - (3));
    }
    public String getClientSid(ContentResolver contentResolver){
        try {
            // A missing preference falls back to an empty JSON object, so the method returns null
            // rather than failing.
            JSONObject info = new JSONObject(PreferencesManager.getString("DEVICE_2" + DeviceInfo.getDeviceSalt(contentResolver), "{}"));
            if (info.has("INFO_PACKAGE")) {
                info = new JSONObject(decrypt(info.getString("INFO_PACKAGE"), "SECRET_KEY_PLACEHOLDER"));
            }
            if (info.has("client_sid")) {
                final String textSid = info.getString("client_sid");
                return formatClientSid(textSid);
            }
            return null;
        } catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }
    public boolean hasClientSid(ContentResolver contentResolver){
        try {
            boolean hasSid = false;
            JSONObject info = new JSONObject(PreferencesManager.getString("DEVICE_2" + DeviceInfo.getDeviceSalt(contentResolver), "{}"));
            if (info.has("INFO_PACKAGE")) {
                info = new JSONObject(decrypt(info.getString("INFO_PACKAGE"), "SECRET_KEY_PLACEHOLDER"));
            }
            // Only checks that the key is present, so this can be true while getClientSid still
            // returns null for a short SID.
            hasSid = info.has("client_sid");
            return hasSid;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    public static String encrypt(String message, String key) throws Exception {
        // Below API 26 the legacy Aes256 class is used, otherwise the current one; decrypt makes
        // the same choice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Aes256.encrypt(message, key);
        } else {
            return com.github.mervick.aes_everywhere.Aes256.encrypt(message, key);
        }
    }

    public static String decrypt(String message, String key) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Aes256.decrypt(message, key);
        } else {
            return com.github.mervick.aes_everywhere.Aes256.decrypt(message, key);
        }
    }
    public String md5Hash(String input) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Every dot in the input is replaced by the salt text before hashing.
            String inputWithSalt = input.replace(".", "SECRET_KEY_PLACEHOLDER");
            md5.update(inputWithSalt.getBytes(), 0, inputWithSalt.length());
            // Unsigned BigInteger drops leading zero digits, so the hex text can be shorter than
            // 32 characters.
            return new BigInteger(1, md5.digest()).toString(16);
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }
}

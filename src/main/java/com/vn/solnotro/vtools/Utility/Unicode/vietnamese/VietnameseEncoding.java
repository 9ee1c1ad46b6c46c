package com.vn.solnotro.vtools.Utility.Unicode.vietnamese;

import java.text.Normalizer;
import java.util.Locale;

/**
 * The Vietnamese letters in Unicode and in the legacy encodings TCVN3 (TCVN 5712:1993) and VNI
 * Windows. A legacy form is written as the chars of its bytes, one char per byte value, as a
 * file read in Windows-1252 or ISO-8859-1 gives them.
 */
public class VietnameseEncoding {

    /**
     * TCVN3 and VNI convert text in that encoding to Unicode; the UNICODE_TO_ ones go the other
     * way.
     */
    public enum Encoding {TCVN3, VNI, UNICODE_TO_TCVN3, UNICODE_TO_VNI}

    // Tone marks in table order: grave, acute, hook above, tilde, dot below.
    static final String TONES = "\u0300\u0301\u0309\u0303\u0323";
    // Each vowel gives itself when it is not plain ASCII, then its five toned forms. The letter
    // đ follows the last vowel.
    private static final String VOWELS = "aăâeêioôơuưy";
    // TCVN3 byte of each letter, in hex: the 67 lower-case letters, then the 67 upper-case ones.
    // Upper case with a tone mark has no byte in the VN3 fonts; these are the standard's VN1 ones.
    private static final String TCVN3_CODES =
            "b5b8b6b7b9" + "a8bbbebcbdc6" + "a9c7cac8c9cb" + "ccd0cecfd1" + "aad2d5d3d4d6" + "d7ddd8dcde"
            + "dfe3e1e2e4" + "abe5e8e6e7e9" + "aceaedebecee" + "eff3f1f2f4" + "adf5f8f6f7f9" + "fafdfbfcfe" + "ae"
            + "8083818284" + "a1afc0babf85" + "a2c1c4c2c386" + "878a88898b" + "a3c5dacdd98c" + "8d908e8f91"
            + "9295939496" + "a4dbffe0f097" + "a5989b999a9c" + "9d019e9f02" + "a60411050612" + "1316141517" + "a7";
    // TCVN3 bytes of the combining tone marks, in the order of TONES.
    static final String TCVN3_TONE_CODES = "b0b3b1b2b4";
    // VNI form of each lower-case letter. The upper-case forms are these in upper case.
    private static final String VNI_LOWER = "aø aù aû aõ aï aê aè aé aú aü aë aâ aà aá aå aã aä"
            + " eø eù eû eõ eï eâ eà eá eå eã eä ì í æ ó ò oø où oû oõ oï oâ oà oá oå oã oä"
            + " ô ôø ôù ôû ôõ ôï uø uù uû uõ uï ö öø öù öû öõ öï yø yù yû yõ î ñ";

    static final String[] UNICODE = new String[134];
    static final String[] TCVN3 = new String[134];
    static final String[] VNI = new String[134];

    static {
        String[] vni = VNI_LOWER.split(" ");
        int n = 0;
        for (char vowel : VOWELS.toCharArray()) {
            if (vowel > 0x7F) {
                UNICODE[n++] = String.valueOf(vowel);
            }
            for (char tone : TONES.toCharArray()) {
                UNICODE[n++] = Normalizer.normalize(vowel + String.valueOf(tone), Normalizer.Form.NFC);
            }
        }
        UNICODE[n++] = "đ";
        for (int i = 0; i < n; i++) {
            UNICODE[n + i] = UNICODE[i].toUpperCase(Locale.ROOT);
            VNI[i] = vni[i];
            VNI[n + i] = vni[i].toUpperCase(Locale.ROOT);
        }
        for (int i = 0; i < TCVN3.length; i++) {
            TCVN3[i] = String.valueOf((char) Integer.parseInt(TCVN3_CODES.substring(2 * i, 2 * i + 2), 16));
        }
    }
}

/*
 * Builds a lookup Converter for one direction between Unicode and TCVN3 or VNI. build fills a map
 * from the parallel arrays of VietnameseEncoding, so entry i of UNICODE pairs with entry i of the
 * legacy array. It wraps that map in a TableConverter, flagged by whether its output is Unicode.
 */
package com.vn.solnotro.vtools.Utility.Unicode.vietnamese;

import com.vn.solnotro.vtools.Utility.Unicode.Converter;
import com.vn.solnotro.vtools.Utility.Unicode.FileHelper;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the converters between Unicode and the legacy Vietnamese encodings.
 */
public class ConverterFactoryImpl {

    public ConverterFactoryImpl() {
    }

    public Converter build(VietnameseEncoding.Encoding encoding) {
        // Each call makes a fresh map, so each converter owns its own table; a key put twice keeps
        // the later value.
        Map<String, String> table = new HashMap<>();
        String[] unicode = VietnameseEncoding.UNICODE;
        switch (encoding) {
            case TCVN3:
                for (int i = 0; i < unicode.length; i++) {
                    String code = VietnameseEncoding.TCVN3[i];
                    table.put(code, unicode[i]);
                    // Bytes 0x80 to 0x9F read as Windows-1252 come as other chars, such as
                    // U+20AC for 0x80; both forms are taken.
                    String windows = new String(new byte[]{(byte) code.charAt(0)}, FileHelper.CHARSET_WINDOW_1252);
                    // Skips bytes that Windows-1252 cannot decode: they come out as the
                    // replacement char, and would otherwise all share that one key.
                    if (!windows.equals("\uFFFD")) {
                        table.put(windows, unicode[i]);
                    }
                }
                for (int i = 0; i < VietnameseEncoding.TONES.length(); i++) {
                    // The tone codes are two hex digits per tone: tone i takes chars 2i and 2i+1,
                    // parsed to one char that maps to char i of TONES.
                    String code = VietnameseEncoding.TCVN3_TONE_CODES.substring(2 * i, 2 * i + 2);
                    table.put(String.valueOf((char) Integer.parseInt(code, 16)), VietnameseEncoding.TONES.substring(i, i + 1));
                }
                return new TableConverter(table, true);
            case VNI:
                for (int i = 0; i < unicode.length; i++) {
                    table.put(VietnameseEncoding.VNI[i], unicode[i]);
                }
                return new TableConverter(table, true);
            case UNICODE_TO_TCVN3:
                for (int i = 0; i < unicode.length; i++) {
                    table.put(unicode[i], VietnameseEncoding.TCVN3[i]);
                }
                return new TableConverter(table, false);
            // Every other encoding value gets the Unicode-to-VNI table.
            default:
                for (int i = 0; i < unicode.length; i++) {
                    table.put(unicode[i], VietnameseEncoding.VNI[i]);
                }
                return new TableConverter(table, false);
        }
    }

    /**
     * Replaces, from left to right, the longest sequence found in the table. Unicode input is
     * composed (NFC) first, and Unicode output is composed last, so tone marks written as
     * separate chars join their letters.
     */
    private static class TableConverter implements Converter {
        private final Map<String, String> table;
        private final boolean toUnicode;
        /**
         * Length of the longest key, at least 1, so an empty table still steps through the text
         * one char at a time.
         */
        private int longest = 1;

        TableConverter(Map<String, String> table, boolean toUnicode) {
            this.table = table;
            this.toUnicode = toUnicode;
            for (String key : table.keySet()) {
                longest = Math.max(longest, key.length());
            }
        }

        @Override
        public String convert(String text) {
            if (text == null) {
                return null;
            }
            String source = toUnicode ? text : Normalizer.normalize(text, Normalizer.Form.NFC);
            StringBuilder out = new StringBuilder(source.length());
            int i = 0;
            while (i < source.length()) {
                // Near the end of the text, the window shrinks to the chars that are left.
                int length = Math.min(longest, source.length() - i);
                String hit = table.get(source.substring(i, i + length));
                // Shortens the window one char at a time; for example, with longest 3 and no key
                // for "abc" or "ab", it tries "a".
                while (hit == null && length > 1) {
                    length--;
                    hit = table.get(source.substring(i, i + length));
                }
                // No key matched, even at length 1, so the char is copied as it is and length
                // stays 1.
                if (hit == null) {
                    out.append(source.charAt(i));
                } else {
                    out.append(hit);
                }
                i += length;
            }
            return toUnicode ? Normalizer.normalize(out, Normalizer.Form.NFC) : out.toString();
        }
    }
}

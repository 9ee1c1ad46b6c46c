/*
 * Checks ConverterFactoryImpl converters between Unicode and the legacy TCVN3 and VNI encodings.
 * It covers round trips of one sentence, joining a tone mark written after its letter, and equal
 * output for composed and decomposed Unicode input.
 */
package com.vn.solnotro.vtools.Utility.Unicode.vietnamese;

import static org.junit.Assert.assertEquals;

import com.vn.solnotro.vtools.Utility.Unicode.Converter;
import com.vn.solnotro.vtools.Utility.Unicode.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ConverterFactoryImplTest {

    private static final String SENTENCE = "Thửa đất số 12, tờ bản đồ 3: Nguyễn Văn Ước, ĐỒNG THÁP";

    private static Converter build(VietnameseEncoding.Encoding encoding) {
        return new ConverterFactoryImpl().build(encoding);
    }

    @Test
    public void tcvn3RoundTripThroughTheBytesOfAFile() {
        String tcvn3 = build(VietnameseEncoding.Encoding.UNICODE_TO_TCVN3).convert(SENTENCE);
        // TCVN 5712:1993: ử = 0xF6, đ = 0xAE, ấ = 0xCA
        assertEquals("Th\u00f6a \u00ae\u00cat", tcvn3.substring(0, 8));
        // ISO-8859-1 turns each character up to U+00FF into one byte of the same value, so the
        // array holds the TCVN3 codes. Windows-1252 reads bytes 0x80 to 0x9F as other characters,
        // so the TCVN3 converter must map back whatever it is given for such bytes.
        byte[] file = tcvn3.getBytes(StandardCharsets.ISO_8859_1);
        // Files are read back as Windows-1252, as the import tasks do.
        String read = new String(file, FileHelper.CHARSET_WINDOW_1252);
        assertEquals(SENTENCE, build(VietnameseEncoding.Encoding.TCVN3).convert(read));
    }

    @Test
    public void tcvn3ToneMarkWrittenAfterItsLetterIsJoined() {
        // 0xB3 is the combining acute accent.
        assertEquals("Việt Nam có", build(VietnameseEncoding.Encoding.TCVN3).convert("Vi\u00d6t Nam co\u00b3"));
    }

    @Test
    public void vniRoundTrip() {
        // VNI writes some tone marks as separate characters, so the first 8 letters take 10
        // characters here against 8 in TCVN3.
        String vni = build(VietnameseEncoding.Encoding.UNICODE_TO_VNI).convert(SENTENCE);
        // VNI Windows: ử = u + ö + û, đ = ñ, ấ = a + á
        assertEquals("Th\u00f6\u00fba \u00f1a\u00e1t", vni.substring(0, 10));
        assertEquals(SENTENCE, build(VietnameseEncoding.Encoding.VNI).convert(vni));
    }

    @Test
    public void decomposedUnicodeIsEncodedLikeComposed() {
        // NFD splits each precomposed letter into a base letter and combining marks, though đ and
        // Đ have no decomposition and stay single. The encoder must therefore give the same output
        // as for composed input.
        String decomposed = java.text.Normalizer.normalize(SENTENCE, java.text.Normalizer.Form.NFD);
        Converter toTcvn3 = build(VietnameseEncoding.Encoding.UNICODE_TO_TCVN3);
        assertEquals(toTcvn3.convert(SENTENCE), toTcvn3.convert(decomposed));
    }
}

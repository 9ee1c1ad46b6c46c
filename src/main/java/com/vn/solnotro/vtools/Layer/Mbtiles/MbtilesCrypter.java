package com.vn.solnotro.vtools.Layer.Mbtiles;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class MbtilesCrypter{

    /**
     *  MODE: AES/CBC/PKCS5PADDING - Password-Based Cryptography Standard (PKCS)
     */
    private Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

    /** key AES 256 -> have 32 bytes (ascii) */
    private byte[] key = new byte[32];

    /** IV 16 -> have 16 byte*/
    private byte[] iv = new byte[16];

    MbtilesCrypter() throws NoSuchAlgorithmException, NoSuchPaddingException {
    }

    /** create SHA256 hex code from a fixed word, max 32 characters */
    private String SHA256() throws NoSuchAlgorithmException {
        String sha256Text = "YOUR_MBTILES_SECRET";
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        /*Converts this string to a new byte array, using UTF-8 charset*/
        digest.update(sha256Text.getBytes(StandardCharsets.UTF_8));
        byte[] hash = digest.digest();
        StringBuilder hexString = new StringBuilder();

        for (byte aHash : hash) {
            String hex = String.format("%02x", aHash);
            hexString.append(hex);
        }

        return (32 > hexString.toString().length()) ? hexString.toString()
                : hexString.toString().substring(0, 32);
    }

    /** EncryptDecrypt data */
    private byte[] encryptDecrypt(String data, String secret, EncryptMode encryptMode, String iv) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // equal to: int size = Math.min(this.key.length, secret.getBytes().length)
        int keySize = (this.key.length<secret.getBytes(StandardCharsets.UTF_8).length)? this.key.length : secret.getBytes(StandardCharsets.UTF_8).length;
        int ivSize = (this.iv.length<iv.getBytes(StandardCharsets.UTF_8).length) ? this.iv.length : iv.getBytes(StandardCharsets.UTF_8).length;

        System.arraycopy(secret.getBytes(StandardCharsets.UTF_8), 0, this.key, 0, keySize);
        System.arraycopy(iv.getBytes(StandardCharsets.UTF_8), 0, this.iv, 0, ivSize);

        SecretKeySpec keySpec = new SecretKeySpec(this.key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(this.iv);

        if (encryptMode.equals(EncryptMode.ENCRYPT)) {
            // Encryption Mode on. using data Byte formatted
            this.cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
            return this.cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } else {
            // Decryption Mode on. using data Byte64 formatted
            this.cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);

            byte[] data_byte = Base64.decode(data.getBytes(), Base64.DEFAULT);

            return this.cipher.doFinal(data_byte);
        }
    }

    /** generate Random IV 16 character */
    private String generateRandomIV16() {
        SecureRandom ranGen = new SecureRandom();

        byte[] aesKey = new byte[16];
        ranGen.nextBytes(aesKey);

        StringBuilder hexString = new StringBuilder();

        for (byte anAesKey : aesKey) {
            String hex = String.format("%02x", anAesKey);
            hexString.append(hex);
        }

        return (16 > hexString.toString().length()) ? hexString.toString()
                : hexString.toString().substring(0, 16);
    }

    /** define Encrypt and Decrypt mode */
    private enum EncryptMode {ENCRYPT, DECRYPT}

    /** Decrypt the cipher text made by encryptPlainTextWithRandomIV().
     * The IV here is random, so only the first 16-character block comes out wrong;
     * that block is the random prefix and is dropped. */
    String decryptCipherTextWithRandomIV(String cipherText) throws Exception {

        byte[] cipherData2 = encryptDecrypt(cipherText, SHA256(),
                EncryptMode.DECRYPT, generateRandomIV16());

        return new String(cipherData2).substring(16);
    }


    /** Encrypt PlainText with Random IV 16 Character.
     * Return the EncodedRandomIVWithMessage16 encoded by Base 64 */
    String encryptPlainTextWithRandomIV(String plainText) throws Exception {

        /* EncodedRandomIVWithMessage16
         Generate RandomIV16 + messagePlainText */
        String IV16 = generateRandomIV16();
        String messageRandomEncodeIV16 = IV16 + plainText;

        byte[] cipherData = encryptDecrypt(messageRandomEncodeIV16, SHA256(),
                EncryptMode.ENCRYPT, generateRandomIV16());

        return Base64.encodeToString(cipherData, Base64.DEFAULT);
    }
}

/*
 * Static helpers that hash or DES-encrypt strings and render the resulting bytes as uppercase hex,
 * with DesDecrypt reversing DesEncrypt from that hex form. Each public method catches every
 * exception and returns an empty string, so a failure shows up only as an empty result.
 */
package cn.eldatra.lianzitong.request.core;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Algorithm {
    public static String MD5Encrypt(String string) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            return toHexString(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    public static String SHA256Encrypt(String string) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(string.getBytes());
            return toHexString(sha.digest());
        } catch (Exception e) {
            return "";
        }
    }

    public static String DesEncrypt(String raw, String key) {
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            // The GBK bytes of the key serve both as DES key material and as the CBC IV; the IV
            // must be exactly 8 bytes, so any other key length ends in the empty-string result.
            DESKeySpec dks = new DESKeySpec(key.getBytes("GBK"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(dks);
            IvParameterSpec iv = new IvParameterSpec(key.getBytes("GBK"));
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            // PKCS5 padding rounds the ciphertext up to whole 8-byte blocks, so a 6-byte password
            // gives 8 bytes, or 16 hex characters.
            return toHexString(cipher.doFinal(raw.getBytes("GBK")));
        } catch (Exception e) {
            return "";
        }
    }

    public static String DesDecrypt(String en, String key) {
        try {
            byte[] ens = convertHexString(en);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            DESKeySpec dks = new DESKeySpec(key.getBytes("GBK"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(dks);
            IvParameterSpec iv = new IvParameterSpec(key.getBytes("GBK"));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            return new String(cipher.doFinal(ens), "GBK");
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] convertHexString(String ss) {
        // Each pair of hex characters becomes one byte; an odd-length string loses its last
        // character, and non-hex text throws, which DesDecrypt turns into an empty string.
        byte digest[] = new byte[ss.length() / 2];
        for (int i = 0; i < digest.length; i++) {
            String byteString = ss.substring(2 * i, 2 * i + 2);
            int byteValue = Integer.parseInt(byteString, 16);
            digest[i] = (byte) byteValue;
        }
        return digest;
    }

    private static String toHexString(byte b[]) {
        StringBuilder sb = new StringBuilder();
        for (byte aB : b) {
            // Masking with 0xff maps negative bytes into 0 to 255, e.g. -1 becomes ff, and a
            // leading zero keeps every byte at two characters.
            String plainText = Integer.toHexString(0xff & aB);
            if (plainText.length() < 2)
                plainText = "0" + plainText;
            sb.append(plainText);
        }
        return sb.toString().toUpperCase();
    }
}

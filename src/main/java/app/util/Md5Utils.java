/*
 * Turns a string into its lowercase 32-character hexadecimal MD5 digest.
 */
package app.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    public static final String md5Hex(String text) {
        // A null input gives null rather than the digest of an empty string.
        if (text == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashes the string's bytes in the platform default charset.
            md.update(text.getBytes());
            byte[] messageDigest = md.digest();
            // two hex digits per byte
            StringBuilder hexString = new StringBuilder();
            for (byte aByte : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0 to 255; for example, -1 becomes
                // "ff".
                String hex = Integer.toHexString(0xFF & aByte);
                // Pads short values, so 0x0A gives "0a" instead of "a".
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}

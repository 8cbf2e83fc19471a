/*
 * Converts bytes to hex, two lower-case digits per byte with the high nibble first, and back
 * again.
 */
package app.dialog;

/**
 * Lower-case hex text for the bytes of the stored records.
 */
public class HexUtils {

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift removes sign extension: byte -1 gives 15 and 15, so "ff".
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    public static byte[] decodeHex(String hex) {
        // Two characters make one byte, so an odd trailing character is ignored; a pair that is
        // not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}

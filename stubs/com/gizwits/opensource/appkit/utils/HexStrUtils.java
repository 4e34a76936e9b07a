// Stand-in for the Gizwits open-source app kit's hex helpers (com.gizwits.opensource.appkit, not
// served by a registry): byte/hex conversion as the app's callers use it. Hex text is lower case with
// no separators, like the "%02x" commands the app formats itself; multi-byte numbers are little-endian,
// low byte first, like the robots' replies that the app parses.
package com.gizwits.opensource.appkit.utils;

public class HexStrUtils {
    /**
     * {0x1a, (byte) 0xff} gives "1aff".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0x0f, 16)).append(Character.forDigit(b & 0x0f, 16));
        }
        return hex.toString();
    }

    /**
     * Reads two hex digits, either case, per byte: "1A88" gives {0x1a, (byte) 0x88}.
     */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The four bytes of value, low byte first: 0x0102 gives {0x02, 0x01, 0, 0}.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * The low 16 bits of value as four hex digits, low byte first: 0x0102 gives "0201".
     */
    public static String shortToHexString(int value) {
        return bytesToHexString(new byte[]{(byte) value, (byte) (value >> 8)});
    }

    /**
     * Puts a space between the bytes of a hex string: "414243" gives "41 42 43".
     */
    public static String splitBytesString(String hex) {
        StringBuilder split = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                split.append(' ');
            }
            split.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return split.toString();
    }
}

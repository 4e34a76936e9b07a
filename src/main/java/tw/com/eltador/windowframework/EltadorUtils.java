package tw.com.eltador.windowframework;

/**
 * Hex helpers for the window robot's frames. Hex text is upper case, because WindowEltador matches
 * frames by prefixes such as "55BB" and "53403F".
 */
public class EltadorUtils {
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * "55AA0004" gives {0x55, 0xAA, 0x00, 0x04}. Either case is read; an odd last digit is dropped.
     */
    public static byte[] hexStr2Bytes(String hexString) {
        int nLen = hexString.length() / 2;
        byte[] result = new byte[nLen];
        for (int i = 0; i < nLen; i++) {
            result[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Two upper-case hex digits per byte, no separators. An empty array gives "".
     */
    public static String toHexString(byte[] data) {
        StringBuilder stringBuilder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            stringBuilder.append(HEX_DIGITS.charAt((b >> 4) & 0x0f)).append(HEX_DIGITS.charAt(b & 0x0f));
        }
        return stringBuilder.toString();
    }

    /**
     * A new array holding array1 followed by array2.
     */
    public static byte[] mergeByteArrays(byte[] array1, byte[] array2) {
        byte[] mergedArray = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, mergedArray, 0, array1.length);
        System.arraycopy(array2, 0, mergedArray, array1.length, array2.length);
        return mergedArray;
    }
}

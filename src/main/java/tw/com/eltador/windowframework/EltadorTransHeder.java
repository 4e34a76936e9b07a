package tw.com.eltador.windowframework;

import java.util.Arrays;

/**
 * Joins the bytes of BLE notifications into whole frames. A notification can end inside a frame or
 * hold more than one, so the bytes not yet used stay in total_binary_data.
 *
 * Two frame kinds, both ending in one XOR byte over all the bytes before it:
 * - new format: "55BB" (device to app) or "55AA" (app to device), a two-byte big-endian length of
 *   the payload (4 command bytes and the value), the payload, the XOR byte;
 * - old format: seven bytes starting 0x53, the seventh the XOR byte.
 * Bytes before a frame start, and a frame whose XOR byte does not match, are dropped.
 */
public class EltadorTransHeder {
    private static final int OLD_FORMAT_START = 0x53;
    private static final int OLD_FORMAT_LENGTH = 7;
    private static final int NEW_FORMAT_START = 0x55;
    private static final int NEW_FORMAT_DEVICE_TO_APP = 0xBB;
    private static final int NEW_FORMAT_APP_TO_DEVICE = 0xAA;
    /** "55BB", the length field, then the payload; the XOR byte follows the payload. */
    private static final int NEW_FORMAT_HEADER_LENGTH = 4;

    /** Bytes received and not yet returned as a frame; null when there are none. */
    public byte[] total_binary_data = null;

    /**
     * Appends the data (null adds nothing) and returns the first whole frame as upper-case hex, or
     * null when no whole frame is buffered yet. One frame per call: the rest stays buffered.
     */
    public synchronized String addParserData(byte[] data) {
        if (data != null && data.length > 0) {
            if (total_binary_data == null) {
                total_binary_data = Arrays.copyOf(data, data.length);
            } else {
                total_binary_data = EltadorUtils.mergeByteArrays(total_binary_data, data);
            }
        }

        while (total_binary_data != null) {
            dropToFrameStart();
            if (total_binary_data == null) {
                return null;
            }
            int nFrameLength = getFrameLength(total_binary_data);
            if (nFrameLength < 0 || total_binary_data.length < nFrameLength) {
                return null;
            }
            byte[] frame = Arrays.copyOf(total_binary_data, nFrameLength);
            if (isCheckSumOK(frame)) {
                keepFrom(nFrameLength);
                return EltadorUtils.toHexString(frame);
            }
            // Not a frame after all: look for the next start after this byte.
            keepFrom(1);
        }
        return null;
    }

    /**
     * True when the buffer holds exactly one whole new-format frame with a matching XOR byte.
     */
    public synchronized boolean isValidData() {
        if (total_binary_data == null || !isNewFormatStart(total_binary_data, 0)) {
            return false;
        }
        return getFrameLength(total_binary_data) == total_binary_data.length && isCheckSumOK(total_binary_data);
    }

    public synchronized void resetData() {
        total_binary_data = null;
    }

    /**
     * Whole frame length, or -1 while the length field has not arrived. The buffer starts at a
     * frame start.
     */
    private int getFrameLength(byte[] buffer) {
        if ((buffer[0] & 0xff) == OLD_FORMAT_START) {
            return OLD_FORMAT_LENGTH;
        }
        if (buffer.length < NEW_FORMAT_HEADER_LENGTH) {
            return -1;
        }
        int nLen = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
        return NEW_FORMAT_HEADER_LENGTH + nLen + 1;
    }

    /**
     * Same rule as WindowEltador.getCheckSumByte: the last byte is the XOR of all the others.
     */
    private boolean isCheckSumOK(byte[] frame) {
        int nCheckSum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            nCheckSum ^= (frame[i] & 0xff);
        }
        return nCheckSum == (frame[frame.length - 1] & 0xff);
    }

    private boolean isNewFormatStart(byte[] buffer, int index) {
        if ((buffer[index] & 0xff) != NEW_FORMAT_START || index + 1 >= buffer.length) {
            return false;
        }
        int nDirection = buffer[index + 1] & 0xff;
        return nDirection == NEW_FORMAT_DEVICE_TO_APP || nDirection == NEW_FORMAT_APP_TO_DEVICE;
    }

    /**
     * Drops the bytes before the first frame start. A 0x55 at the very end is kept, since the next
     * notification may carry its second byte.
     */
    private void dropToFrameStart() {
        int nLength = total_binary_data.length;
        for (int i = 0; i < nLength; i++) {
            int b = total_binary_data[i] & 0xff;
            if (b == OLD_FORMAT_START || isNewFormatStart(total_binary_data, i)
                    || (b == NEW_FORMAT_START && i == nLength - 1)) {
                keepFrom(i);
                return;
            }
        }
        total_binary_data = null;
    }

    private void keepFrom(int index) {
        if (index >= total_binary_data.length) {
            total_binary_data = null;
        } else if (index > 0) {
            total_binary_data = Arrays.copyOfRange(total_binary_data, index, total_binary_data.length);
        }
    }
}

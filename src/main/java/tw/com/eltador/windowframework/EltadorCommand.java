package tw.com.eltador.windowframework;

import java.util.Arrays;

/**
 * One new-format frame, as hex text: "55BB" (or "55AA"), a two-byte big-endian payload length, the
 * payload, one XOR byte. The payload is the 4-byte command type (for example E0010000) and its
 * value. Multi-byte numbers in the value are big-endian, like the length field:
 * - nWorkMode: value byte 0 (the device's requests to start a download or an upload);
 * - nUploadAudioSize: value bytes 1..4 (the size of what the device is about to upload);
 * - nAskPacketNum: value bytes 0..1 (the packet the device asks for next).
 * A field whose bytes are missing stays 0.
 */
public class EltadorCommand {
    private static final int HEADER_LENGTH = 4;
    private static final int COMMAND_TYPE_LENGTH = 4;

    public long nCommandType = 0;
    public int nWorkMode = 0;
    public int nUploadAudioSize = 0;
    public int nAskPacketNum = 0;
    private byte[] data = new byte[0];

    public EltadorCommand(String sCommand) {
        byte[] frame = EltadorUtils.hexStr2Bytes(sCommand);
        if (frame.length < HEADER_LENGTH + COMMAND_TYPE_LENGTH) {
            return;
        }
        nCommandType = readNumber(frame, HEADER_LENGTH, COMMAND_TYPE_LENGTH);

        int nValueLength = (int) readNumber(frame, 2, 2) - COMMAND_TYPE_LENGTH;
        int nValueStart = HEADER_LENGTH + COMMAND_TYPE_LENGTH;
        // The value ends before the XOR byte, and never past the frame.
        nValueLength = Math.min(nValueLength, frame.length - 1 - nValueStart);
        if (nValueLength > 0) {
            data = Arrays.copyOfRange(frame, nValueStart, nValueStart + nValueLength);
        }

        if (data.length >= 1) {
            nWorkMode = data[0] & 0xff;
        }
        if (data.length >= 2) {
            nAskPacketNum = (int) readNumber(data, 0, 2);
        }
        if (data.length >= 5) {
            nUploadAudioSize = (int) readNumber(data, 1, 4);
        }
    }

    /**
     * The value bytes after the command type; empty when the frame has none.
     */
    public byte[] getData() {
        return data;
    }

    private static long readNumber(byte[] buffer, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length; i++) {
            value = (value << 8) | (buffer[i] & 0xff);
        }
        return value;
    }
}

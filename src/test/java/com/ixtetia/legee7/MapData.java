package com.ixtetia.legee7;

import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Map replies as the robot sends them, in the layouts the app reads: MapInitConfig (DP 116),
 * RunLengthHeader frames (static map, dynamic map, zone map), MapInfoObj entries and combine data.
 */
final class MapData {
    private MapData() {
    }

    static String hex(byte[] data) {
        return HexStrUtils.bytesToHexString(data);
    }

    /** DP 116: cleaning, map exists, ask to save, type, 1000 x 1000 cells of 50 mm, time stamp. */
    static byte[] config(int cleaning, int mapExist, int askSave) {
        return new byte[]{(byte) cleaning, (byte) mapExist, (byte) askSave, 0, (byte) 0xe8, 3, (byte) 0xe8, 3, 50, 0,
                0x18, 1, 2, 3, 4, 5};
    }

    /** One byte of the static/dynamic coding: value index (0 none, 1 scanned, 2 track, 3 wall) and count. */
    static byte run(int valueIndex, int count) {
        return (byte) (valueIndex << 6 | count);
    }

    /** RunLengthHeader: little-endian words x, y, width, height, posture, 0, robot x, robot y, shift x, shift y. */
    static byte[] header(int x, int y, int w, int h, int robotX, int robotY) {
        return words(x, y, w, h, 0, 0, robotX, robotY, 0, 0);
    }

    static byte[] words(int... words) {
        byte[] b = new byte[words.length * 2];
        for (int i = 0; i < words.length; i++) {
            b[2 * i] = (byte) words[i];
            b[2 * i + 1] = (byte) (words[i] >> 8);
        }
        return b;
    }

    /** Static map or dynamic frame: header, runs, then the low byte of the sum of all bytes before. */
    static byte[] frame(int x, int y, int w, int h, int robotX, int robotY, byte... runs) {
        return withSum(cat(header(x, y, w, h, robotX, robotY), runs));
    }

    /** D8 static map (docker angle): header, docker x, y and angle, runs, sum. */
    static byte[] frameD8(int x, int y, int w, int h, int dockerX, int dockerY, int angle, byte... runs) {
        return withSum(cat(header(x, y, w, h, 0, 0), words(dockerX, dockerY, angle), runs));
    }

    /** Robot posture on the stream: x, y (mm), posture index, charging, sum. */
    static byte[] posture(int x, int y, int index) {
        return withSum(cat(words(x, y), new byte[]{(byte) index, 0}));
    }

    /** MapInfoObj, 88 bytes: exists, id, year, month, day, hour, minute, name. */
    static byte[] mapInfo(int id, String name) {
        byte[] info = new byte[88];
        info[0] = 1;
        info[1] = (byte) id;
        info[2] = (byte) 0xe8;
        info[3] = 7;
        info[4] = 5;
        info[5] = (byte) id;
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, info, 8, bytes.length);
        return info;
    }

    /** Room record, 56 bytes: id, mode, day mask, select flag, x1, x2, y1, y2, cx, cy, name. */
    static byte[] room(int id, int x1, int x2, int y1, int y2, String name) {
        byte[] room = new byte[56];
        room[0] = (byte) id;
        System.arraycopy(words(x1, x2, y1, y2, (x1 + x2) / 2, (y1 + y2) / 2), 0, room, 4, 12);
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, room, 16, bytes.length);
        return room;
    }

    /** A count byte followed by the items. */
    static byte[] section(byte[]... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(items.length);
        for (byte[] item : items) out.write(item, 0, item.length);
        return out.toByteArray();
    }

    /**
     * Combine data, 2-byte layout (LEGEE7/D7): offsets of map info, rooms, walls, forbidden zones,
     * then map info (current id, count, entries), rooms, no walls, no zones.
     */
    static byte[] combine(int currentId, byte[][] maps, byte[]... rooms) {
        byte[] info = cat(new byte[]{(byte) currentId, (byte) maps.length}, cat(maps));
        byte[] roomSection = section(rooms);
        int at = 8;
        return cat(words(at, at + info.length, at + info.length + roomSection.length,
                at + info.length + roomSection.length + 1), info, roomSection, new byte[]{0, 0});
    }

    /**
     * D8 combine data (marker F8 F8): offsets of map info, rooms, walls, forbidden zones, curtains,
     * low crossings, custom zones, thumb time stamps, then the sections (count + items).
     */
    static byte[] combineD8(int currentId, byte[][] maps, byte[][] rooms, byte[]... forbidden) {
        byte[][] sections = {cat(new byte[]{(byte) currentId, (byte) maps.length}, cat(maps)), section(rooms),
                {0}, section(forbidden), {0}, {0}, {0}, {0}};
        int[] offsets = new int[sections.length + 1];
        offsets[0] = 0xf8f8;
        int at = 2 + 2 * sections.length;
        for (int i = 0; i < sections.length; i++) {
            offsets[i + 1] = at;
            at += sections[i].length;
        }
        return cat(words(offsets), cat(sections));
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    static byte[] withSum(byte[] data) {
        int sum = 0;
        for (byte b : data) sum += b & 0xff;
        return cat(data, new byte[]{(byte) sum});
    }

    /**
     * Zone (saved) map: id 0x55AA0345, checksum word (unchecked in this version), docker x, y,
     * docker flag and angle, 8 spare bytes, the header, (value, count) pairs, and a last byte.
     */
    static byte[] zoneMap(int dockerX, int dockerY, int x, int y, int w, int h, byte... pairs) {
        return withSum(cat(words(0x0345, 0x55aa, 0, 0, dockerX, dockerY, 0, 0, 0, 0, 0, 0), header(x, y, w, h, 0, 0),
                pairs));
    }

    /**
     * D8 map thumbnail: 0x55, 0, block length and combine-data length (32-bit), docker x, y, then
     * the block: x, y, width, height, (value, count) pairs and the sum byte.
     */
    static byte[] thumb(int x, int y, int w, int h, byte... pairs) {
        byte[] block = withSum(cat(words(x, y, w, h), pairs));
        return cat(new byte[]{0x55, 0}, words(block.length, 0, 0, 0, 0, 0), block);
    }
}

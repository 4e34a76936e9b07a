package com.ixtetia.legee7;

/**
 * The header in front of a run-length map block (static, dynamic, zone and saved map files).
 * All fields are little-endian 16-bit words:
 * [0] startX, [2] startY (signed grid cells), [4] width, [6] height (cells),
 * [8] nRobotPostureIndex, [10] reserved, [12] robotX, [14] robotY (signed),
 * [16] shiftX, [18] shiftY (signed), 20 bytes in all.
 * The raw bytes stay in data, which is what is written to the map files; callers may patch
 * data directly (the zone map puts the docker words at [8..15] before saving).
 */
public class RunLengthHeader {
  public int startX = 0;
  public int startY = 0;
  public int width = 0;
  public int height = 0;
  public int nRobotPostureIndex = 0;
  public int robotX = 0;
  public int robotY = 0;
  public int shiftX = 0;
  public int shiftY = 0;

  public byte[] data = new byte[size()];

  public static int size() {
    return 20;
  }

  public RunLengthHeader() {
  }

  /**
   * Reads the first size() bytes of msg_data. A shorter array leaves the missing bytes at zero.
   */
  public RunLengthHeader(byte[] msg_data) {
    System.arraycopy(msg_data, 0, data, 0, Math.min(msg_data.length, size()));

    int nStartIndex = 0;
    startX = data[nStartIndex++] & 0xFF;
    startX += (data[nStartIndex++] & 0xFF) << 8;

    startY = data[nStartIndex++] & 0xFF;
    startY += (data[nStartIndex++] & 0xFF) << 8;

    width = data[nStartIndex++] & 0xFF;
    width += (data[nStartIndex++] & 0xFF) << 8;

    height = data[nStartIndex++] & 0xFF;
    height += (data[nStartIndex++] & 0xFF) << 8;

    nRobotPostureIndex = data[nStartIndex++] & 0xFF;
    nRobotPostureIndex += (data[nStartIndex++] & 0xFF) << 8;

    // [10..11] reserved
    nStartIndex += 2;

    robotX = data[nStartIndex++] & 0xFF;
    robotX += (data[nStartIndex++] & 0xFF) << 8;

    robotY = data[nStartIndex++] & 0xFF;
    robotY += (data[nStartIndex++] & 0xFF) << 8;

    shiftX = data[nStartIndex++] & 0xFF;
    shiftX += (data[nStartIndex++] & 0xFF) << 8;

    shiftY = data[nStartIndex++] & 0xFF;
    shiftY += (data[nStartIndex++] & 0xFF) << 8;

    // Start, robot and shift words are signed 16-bit: 0xFFFE, read as 65534, becomes -2.
    if (startX > 0x7fff) {
      startX -= 65536;
    }
    if (startY > 0x7fff) {
      startY -= 65536;
    }
    if (robotX > 0x7fff) {
      robotX -= 65536;
    }
    if (robotY > 0x7fff) {
      robotY -= 65536;
    }
    if (shiftX > 0x7fff) {
      shiftX -= 65536;
    }
    if (shiftY > 0x7fff) {
      shiftY -= 65536;
    }
  }

  /**
   * Clears the shift in the fields and in data, so a saved map carries no shift.
   */
  public void resetShift() {
    shiftX = 0;
    shiftY = 0;
    data[16] = 0;
    data[17] = 0;
    data[18] = 0;
    data[19] = 0;
  }
}

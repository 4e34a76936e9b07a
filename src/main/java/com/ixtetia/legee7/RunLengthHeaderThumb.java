package com.ixtetia.legee7;

/**
 * The header in front of a zone map thumbnail block: startX, startY (signed grid cells), width
 * and height (cells), each a little-endian 16-bit word, 8 bytes in all. The (value, count) run
 * pairs follow it.
 */
public class RunLengthHeaderThumb {
  public int startX = 0;
  public int startY = 0;
  public int width = 0;
  public int height = 0;

  public static int size() {
    return 8;
  }

  /**
   * Needs at least size() bytes.
   */
  public RunLengthHeaderThumb(byte[] msg_data) {
    int nStartIndex = 0;
    startX = msg_data[nStartIndex++] & 0xFF;
    startX += (msg_data[nStartIndex++] & 0xFF) << 8;

    startY = msg_data[nStartIndex++] & 0xFF;
    startY += (msg_data[nStartIndex++] & 0xFF) << 8;

    width = msg_data[nStartIndex++] & 0xFF;
    width += (msg_data[nStartIndex++] & 0xFF) << 8;

    height = msg_data[nStartIndex++] & 0xFF;
    height += (msg_data[nStartIndex++] & 0xFF) << 8;

    if (startX > 0x7fff) {
      startX -= 65536;
    }
    if (startY > 0x7fff) {
      startY -= 65536;
    }
  }
}

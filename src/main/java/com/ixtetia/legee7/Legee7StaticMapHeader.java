/*
 * Decodes a fixed 24-byte little-endian map header from a received message: map rows, columns, a
 * resolution value, map offsets, dock and robot coordinates, a pose index, a lock count and a
 * 32-bit data length. processData reads the fields in that fixed order from nStartIndex; every
 * field stays 0 until it is called.
 */
package com.ixtetia.legee7;

public class Legee7StaticMapHeader {
  public int nReceiveStaticMapRow = 0;
  public int nReceiveStaticMapCol = 0;
  public int nReceiveStaticMapPinch = 0; //分辨率
  public int nStaticMapRowOffset = 0;
  public int nStaticMapColOffset = 0;
  public int nDockerX = 0;
  public int nDockerY = 0;
  public int nRobotX = 0;
  public int nRobotY = 0;
  public int RobotPoseIndex = 0;
  public int Map_lock_Count = 0;
  public int nDataLength = 0;

  public Legee7StaticMapHeader() {
  }

  /**
   * Needs at least 24 bytes from nStartIndex or an ArrayIndexOutOfBoundsException is thrown. The
   * index is a local copy, so the caller must advance its own position past the header.
   */
  public void processData(byte[] msg_data, int nStartIndex) {
    // Two-byte fields are low byte first: bytes 0x10, 0x02 give 0x10 + (0x02 << 8) = 528, and the
    // & 0xFF keeps Java's signed bytes from turning negative.
    nReceiveStaticMapRow = msg_data[nStartIndex++] & 0xFF;
    nReceiveStaticMapRow += (msg_data[nStartIndex++] & 0xFF) << 8;

    nReceiveStaticMapCol = msg_data[nStartIndex++] & 0xFF;
    nReceiveStaticMapCol += (msg_data[nStartIndex++] & 0xFF) << 8;

    nReceiveStaticMapPinch = msg_data[nStartIndex++] & 0xFF;
    nReceiveStaticMapPinch += (msg_data[nStartIndex++] & 0xFF) << 8;

    nStaticMapRowOffset = msg_data[nStartIndex++] & 0xFF;
    nStaticMapRowOffset += (msg_data[nStartIndex++] & 0xFF) << 8;

    nStaticMapColOffset = msg_data[nStartIndex++] & 0xFF;
    nStaticMapColOffset += (msg_data[nStartIndex++] & 0xFF) << 8;

    // Offsets, dock and robot positions are signed 16-bit: values above 0x7FFF wrap below zero, so
    // bytes 0xFE, 0xFF give 65534 - 65536 = -2. Row, column and resolution stay unsigned, 0 to
    // 65535.
    if (nStaticMapRowOffset > 0x7fff) {
      nStaticMapRowOffset -= 65536;
    }

    if (nStaticMapColOffset > 0x7fff) {
      nStaticMapColOffset -= 65536;
    }

    nDockerX = msg_data[nStartIndex++] & 0xFF;
    nDockerX += (msg_data[nStartIndex++] & 0xFF) << 8;

    nDockerY = msg_data[nStartIndex++] & 0xFF;
    nDockerY += (msg_data[nStartIndex++] & 0xFF) << 8;

    if (nDockerX > 0x7fff) {
      nDockerX -= 65536;
    }

    if (nDockerY > 0x7fff) {
      nDockerY -= 65536;
    }

    nRobotX = msg_data[nStartIndex++] & 0xFF;
    nRobotX += (msg_data[nStartIndex++] & 0xFF) << 8;

    nRobotY = msg_data[nStartIndex++] & 0xFF;
    nRobotY += (msg_data[nStartIndex++] & 0xFF) << 8;

    if (nRobotX > 0x7fff) {
      nRobotX -= 65536;
    }

    if (nRobotY > 0x7fff) {
      nRobotY -= 65536;
    }

    RobotPoseIndex = msg_data[nStartIndex++] & 0xFF;
    Map_lock_Count = msg_data[nStartIndex++] & 0xFF;

    nDataLength = msg_data[nStartIndex++] & 0xFF;
    nDataLength += (msg_data[nStartIndex++] & 0xFF) << 8;
    nDataLength += (msg_data[nStartIndex++] & 0xFF) << 16;
    // The fourth byte lands in the sign bit, so a top byte of 0x80 or more makes nDataLength
    // negative.
    nDataLength += (msg_data[nStartIndex++] & 0xFF) << 24;
  }
}

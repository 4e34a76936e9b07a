/*
 * Parses the fixed 9-byte header of a received transfer packet into public fields; the two-byte
 * sizes are little-endian, with the low byte first.
 */
package com.ixtetia.legee7;

public class SingleTransHeder {
    //方向
    public int nDataDirection = 0;
    //数据类型
    public int nDataType = 0;
    //总传递大小
    public int nTotalSize = 0;

    public int nPackgeSize = 0;
    public int nSN = 0;
    public int nTransCount = 0;
    public int nCurrentPackgeIndex = 0;

    /**
     * Reads 9 bytes starting at nPos, so nReceiveData must hold at least nPos + 9 bytes. For
     * example, size bytes 0x34 then 0x12 give 0x34 + (0x12 << 8) = 4660. Each byte is masked with
     * 0xff so values stay in 0..255 instead of going negative.
     */
    public void processData(byte[] nReceiveData, int nPos)
    {
        int index = nPos;
        nDataDirection = nReceiveData[index ++] & 0xff;
        nDataType = nReceiveData[index ++] & 0xff;
        nTotalSize = nReceiveData[index ++] & 0xff;
        nTotalSize += (nReceiveData[index ++] & 0xff) << 8;
        nPackgeSize = nReceiveData[index ++] & 0xff;
        nPackgeSize += (nReceiveData[index ++] & 0xff) << 8;
        nSN = nReceiveData[index ++] & 0xff;
        nTransCount = nReceiveData[index ++] & 0xff;
        nCurrentPackgeIndex = nReceiveData[index ++] & 0xff;
    }

    /**
     * Matches the 9 bytes that processData consumes.
     */
    public static int size = 9;

    public int size() {
        return size;
    }


}

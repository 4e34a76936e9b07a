/*
 * A plain holder for five integer header values of a transfer, all zero after construction.
 */
package com.ixtetia.legee7;

public class TransHeder {

    public int  nDataDirection;
    public int nDataType;
    public  int nTotalSize;
    public int nSN;
    public int nTransCount;

    public TransHeder() {
        nDataDirection = 0;
        nDataType = 0;
        nTotalSize = 0;
        nSN = 0;
        nTransCount = 0;
    }

}

/*
 * Tracks the last sequence number per sender id: getNextSeq advances this client's own counter,
 * and updateSeq accepts an incoming number only if it is newer.
 */
package com.calverex.sdk.yu.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SeqHelper {

    private Map<String, Long> seqMap = new ConcurrentHashMap<>();
    private final String clientId;

    private static SeqHelper instance;

    public SeqHelper(String clientId) {
        this.clientId = clientId;
    }

    /**
     * An absent entry starts at 1 and is incremented first, so the first call returns 2, then 3, 4
     * and so on.
     */
    public synchronized long getNextSeq() {
        Long currSeq = seqMap.get(clientId);
        if (currSeq == null) {
            currSeq = 1L;
        }
        currSeq++;
        if (currSeq >= Long.MAX_VALUE) {
            currSeq = 0L;
        }
        seqMap.put(clientId, currSeq);
        return currSeq;
    }

    public boolean updateSeq(String from, long newSeq) {
        Long cachedSeq = seqMap.get(from);
        if (cachedSeq != null) {
            // A zero is always accepted and stored, which lets that sender's next numbers start
            // low again.
            if (newSeq <= cachedSeq && newSeq != 0) {
                return false;
            }
        }
        seqMap.put(from, newSeq);
        return true;
    }

    public void reset(String from) {
        seqMap.remove(from);
    }

    public void reset() {
        seqMap.clear();
    }

}

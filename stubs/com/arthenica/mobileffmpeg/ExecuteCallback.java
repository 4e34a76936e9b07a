// Stand-in for mobile-ffmpeg's completion callback (com.arthenica.mobileffmpeg, not served by a
// registry): returnCode 0 is success, anything else failure.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}

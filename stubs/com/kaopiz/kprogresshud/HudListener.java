// Stand-in for the HudListener of the modified KProgressHUD library (com.kaopiz.kprogresshud, the
// app's modified build is not served by a registry; upstream has no listener): the HUD reports the
// back key pressed while it shows.
package com.kaopiz.kprogresshud;

public interface HudListener {
    void backkeypress();
}

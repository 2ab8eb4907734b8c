/*
 * Acts on one VodController in two ways: it applies the speed stored under "sp" in its
 * playerConfig, either at once or through applySpeed, and it restarts the controller's 8000 ms
 * auto-hide timer.
 */
package com.github.tvbox.osc.player.controller;

import androidx.base.n03;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackSpeedApplier implements n03 {
    public final VodController controller;

    public PlaybackSpeedApplier(VodController vodController) {
        this.controller = vodController;
    }

    public final void a(boolean immediate) {
        VodController vodController = this.controller;
        JSONObject playerConfig = vodController.playerConfig;
        // A null config leaves the speed unchanged. A missing or non-numeric "sp" does the same,
        // because the JSONException is swallowed. The double is narrowed to float.
        if (playerConfig != null) {
            try {
                float speed = (float) playerConfig.getDouble("sp");
                if (immediate) {
                    vodController.applySpeedNow(speed);
                } else {
                    vodController.applySpeed(speed);
                }
            } catch (JSONException unused) {
            }
        }
    }

    public final void b() {
        VodController vodController = this.controller;
        // Removing the pending runnable first means repeated calls push the hide back to 8000 ms
        // after the latest call.
        vodController.mHandler.removeCallbacks(vodController.autoHideRunnable);
        vodController.mHandler.postDelayed(vodController.autoHideRunnable, 8000L);
    }
}

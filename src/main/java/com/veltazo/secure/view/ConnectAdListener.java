/*
 * Passed to AdHelper.showAd as an ad callback. Only onAdClosed does anything: it hands the
 * rate-prompt flag captured at construction back to VpnStatusView.afterAdShown.
 */
package com.veltazo.secure.view;

public class ConnectAdListener {
    final VpnStatusView view;
    final boolean showPrompt;

    ConnectAdListener(VpnStatusView showAdTask, boolean showPrompt) {
        this.view = showAdTask;
        this.showPrompt = showPrompt;
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
        view.afterAdShown(showPrompt);
    }

    public void onAdFailed() {
    }
}

/*
 * Stand-in for the ad wrapper SDK's interface of the same name, which no registry serves: only
 * the members the project calls.
 */
package com.lygame.wrapper.interfaces;

public interface IInterstitialAdPlayCallback {
    void onAdShow();

    void onAdClick();

    void onAdClose();
}

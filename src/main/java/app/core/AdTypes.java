/*
 * Names the two ad formats as the type strings that ad reports carry.
 */
package app.core;

public final class AdTypes {
    public static final String INTERSTITIAL = "interstitial";
    public static final String REWARD_VIDEO = "reward_video";
}

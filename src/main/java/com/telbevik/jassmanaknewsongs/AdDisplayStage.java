/*
 * Four distinct int codes, 0 to 3, naming an interstitial ad's stage.
 */
package com.telbevik.jassmanaknewsongs;

/** Where an interstitial ad stands. */
public final class AdDisplayStage {
    public static final int IDLE = 0;
    public static final int LOADED = 1;
    public static final int SHOWING = 2;
    public static final int FAILED = 3;
}

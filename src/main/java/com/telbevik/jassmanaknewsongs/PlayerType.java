package com.telbevik.jassmanaknewsongs;

/** How the player reaches a track: STREAM plays it while it arrives. */
public enum PlayerType {
    STREAM
}

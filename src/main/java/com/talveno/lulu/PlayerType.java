package com.talveno.lulu;

/** How the player gets remote audio: streamed from its address. */
enum PlayerType {
    /**
     * PodcastPreferences falls back to STREAM when no type is stored.
     */
    STREAM
}

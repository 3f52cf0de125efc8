package com.talveno.lulu;

/** What is known of a track beyond its title. */
final class TrackInfo {
    /**
     * Fields left unset stay null; TrackInfoDialogListener copies them unchanged.
     */
    String artist;
    String album;
    String genre;
}

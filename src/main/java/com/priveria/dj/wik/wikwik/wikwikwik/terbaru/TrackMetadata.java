/*
 * Holds the listener counts, online flag, bitrate and song title of one parsed status page. A page
 * that could not be read is represented by the shared EMPTY object rather than by null.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * The values of a SHOUTcast status page (7.html) of a live stream. The screens compare with
 * {@link #empty()} by identity: the shared empty instance means "no status page".
 */
final class TrackMetadata {
    /**
     * EMPTY is built with the private constructor, so all counts are 0 and the title is empty. Its
     * fields are mutable and shared by every caller, so they must not be changed.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    /**
     * Non-zero while the stream is online.
     */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String streamTitle = "";

    private TrackMetadata() {
    }

    /**
     * Takes the 7 values of a 7.html in page order: current, status, peak, max, unique, bitrate
     * and song title. Throws NumberFormatException if one of the first six is not a number.
     */
    TrackMetadata(String[] values) {
        // values needs at least 7 entries, or an ArrayIndexOutOfBoundsException is thrown; any
        // extra entries are ignored.
        currentListeners = Integer.parseInt(values[0].trim());
        status = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        uniqueListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        streamTitle = values[6].trim();
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The song title of the page, trimmed; never null, "" for {@link #empty()}.
     */
    String getStreamTitle() {
        return streamTitle;
    }
}

package com.elrotec.android.bell365hybrid.media.mp3;

/**
 * Marks a view of an MP3 download's current state.
 */
public interface CurrentDownloadMp3State {
}

package com.elrotec.android.bell365hybrid.media.mp3;

/**
 * Marks a view of an MP3 download's initial state.
 */
public interface DownloadMp3InitState {
}

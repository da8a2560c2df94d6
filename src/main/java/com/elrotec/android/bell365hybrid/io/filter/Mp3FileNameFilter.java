/*
 * Accepts file names ending in ".mp3" in any letter case, such as "Song.MP3", and ignores the
 * directory.
 */
package com.elrotec.android.bell365hybrid.io.filter;

import java.io.File;
import java.io.FilenameFilter;

public class Mp3FileNameFilter implements FilenameFilter {

    private static final String TAG = "[Mp3FileNameFilter]";

    @Override
    public boolean accept(File dir, String filename) {
        return filename.toLowerCase().endsWith(".mp3");
    }
}

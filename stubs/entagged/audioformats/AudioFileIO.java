/*
 * Stand-in for the entagged audio library (entagged.audioformats), which no registry serves:
 * only the members the app calls. The real work is handed on to jaudiotagger.
 */
package entagged.audioformats;

import java.io.File;

public class AudioFileIO {

	/**
	 * Reads the file's audio header and tag; a file that is not audio throws.
	 */
	public static AudioFile read(File file) throws Exception {
		return new AudioFile(org.jaudiotagger.audio.AudioFileIO.read(file));
	}
}

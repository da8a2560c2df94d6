/*
 * Stand-in for the entagged audio library (entagged.audioformats), which no registry serves:
 * only the members the app calls. The real work is handed on to jaudiotagger.
 */
package entagged.audioformats;

public class AudioFile {

	private final org.jaudiotagger.audio.AudioFile audioFile;

	AudioFile(org.jaudiotagger.audio.AudioFile audioFile) {
		this.audioFile = audioFile;
	}

	/**
	 * The file's tag; a file without one gets a new tag of its format's default kind.
	 */
	public Tag getTag() {
		return new Tag(audioFile.getTagOrCreateAndSetDefault());
	}

	/**
	 * Writes the tag back into the file.
	 */
	public void commit() throws Exception {
		audioFile.commit();
	}
}

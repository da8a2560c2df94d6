/*
 * Stand-in for the entagged audio library (entagged.audioformats), which no registry serves:
 * only the members the app calls. The real work is handed on to jaudiotagger.
 */
package entagged.audioformats;

import org.jaudiotagger.tag.FieldKey;

public class Tag {

	private final org.jaudiotagger.tag.Tag tag;

	Tag(org.jaudiotagger.tag.Tag tag) {
		this.tag = tag;
	}

	public void setTitle(String title) throws Exception {
		tag.setField(FieldKey.TITLE, title);
	}
}

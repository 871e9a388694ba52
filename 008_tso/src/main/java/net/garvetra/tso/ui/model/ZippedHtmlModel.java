/*
 * Reads the whole source file into memory and returns its bytes decoded as UTF-8.
 */
package net.garvetra.tso.ui.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class ZippedHtmlModel extends DefaultUiModel implements HtmlModel {

	private File source;
	
	protected ZippedHtmlModel(File source) {
		this.source = source;
	}
	
	@Override
	public String getHtml() {
		try(FileInputStream zipIn = new FileInputStream(source)) {
				byte buf[] = new byte[(int) source.length()];
				// read can return fewer bytes than asked, so it loops until the buffer is full.
				for(int pos = 0; pos < buf.length;) {
					pos += zipIn.read(buf, pos, buf.length-pos);
				}
				return new String(buf, "UTF-8");
		} catch (IOException e) {
			// An unreadable file yields null instead of an exception.
			return null;
		}
	}

}

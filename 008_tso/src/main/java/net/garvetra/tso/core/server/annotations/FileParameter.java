package net.garvetra.tso.core.server.annotations;

/**
 * A file sent in a request's body (a field marked @PipoRequestFile): its name and content.
 */
public class FileParameter {
	private final String fileName;
	private final byte[] content;

	public FileParameter(String fileName, byte[] content) {
		this.fileName = fileName;
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getContent() {
		return content;
	}
}

package net.garvetra.tso.core.server.resp;

/**
 * A reply that is a file (the catalog zip) rather than JSON.
 */
public class BinaryResponse extends BaseResponse {
	private byte[] data;
	private String contentType;

	public BinaryResponse(byte[] data, String contentType) {
		this.status = true;
		this.data = data;
		this.contentType = contentType;
	}

	public byte[] getData() {
		return data;
	}

	public String getContentType() {
		return contentType;
	}

	@Override
	public String toString() {
		return "BinaryResponse [contentType=" + contentType + ", size=" + (data == null ? 0 : data.length) + "]";
	}
}

/*
 * Holds one attachment as a file name plus its content encoded as Base64 text, both set and read
 * through plain accessors.
 */
package pt.ano.anoprocess.model;

public class Base64Attachment {

	private String filename;
	private String base64;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getBase64() {
		return base64;
	}

	public void setBase64(String base64) {
		this.base64 = base64;
	}
}

/*
 * Unchecked exception for a rejected file extension that carries the offending extension and the
 * accepted-extension array, stored and returned as passed, so a handler can report both.
 */
package pt.ano.anoprocess.exceptions;

public class InvalidFileExtensionException extends RuntimeException {
	
	private final String extension;
	private final String[] validExtensions;
	
	public InvalidFileExtensionException(String message, String extension, String[] validExtensions) {
		super(message);
		this.extension = extension;
		this.validExtensions = validExtensions;
	}

	public String getExtension() {
		return extension;
	}

	public String[] getValidExtensions() {
		return validExtensions;
	}

}

package pt.ano.anoprocess.core.signer.input;

/**
 * Um ficheiro da pasta de entrada, codificado para a resposta JSON.
 */
public class FileEncodedReply {

	private final String encoded;
	private final String encoding;
	private final String fileName;

	public FileEncodedReply(String encoded, String encoding, String fileName) {
		this.encoded = encoded;
		this.encoding = encoding;
		this.fileName = fileName;
	}

	public String getEncoded() {
		return encoded;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getFileName() {
		return fileName;
	}
}

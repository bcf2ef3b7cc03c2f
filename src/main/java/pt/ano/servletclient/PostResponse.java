package pt.ano.servletclient;

/**
 * Resultado de um POST ao servidor: se teve sucesso e o corpo da resposta.
 */
public class PostResponse {

	private final boolean successful;
	private final String content;

	public PostResponse(boolean successful, String content) {
		this.successful = successful;
		this.content = content;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public String getContent() {
		return content;
	}
}

package pt.ano.anoprocess.model;

/**
 * Resposta do FutureSigner à validação de uma counterkey.
 */
public class CounterKeyReply {

	private String status;

	public String getStatus() {
		return status;
	}
}

package pt.ano.servletclient;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;

/**
 * Repete até 3 vezes um pedido que falhou antes de ser enviado por completo.
 */
public class ServletRetryHandler extends DefaultHttpRequestRetryHandler {

	public ServletRetryHandler() {
		super(3, false);
	}
}

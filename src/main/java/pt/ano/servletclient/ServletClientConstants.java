/*
 * Holds the auth type name that selects Basic authentication for requests.
 */
package pt.ano.servletclient;

public class ServletClientConstants {

	/**
	 * (tipo de autenticação)
	 */
	public static final String BASIC_AUTH_TYPE = "basic";

	

}

/*
 * Unchecked exception that carries only a message and adds no fields of its own.
 */
package pt.ano.anoprocess.exceptions;

public class SignerNotActiveException extends RuntimeException {

	
	public SignerNotActiveException(String message) {		
		
		super(message);
	
	}

}

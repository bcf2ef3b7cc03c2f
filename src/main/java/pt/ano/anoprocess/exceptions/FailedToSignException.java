/*
 * Unchecked exception for signing failures that copies its message into a separate field, which
 * can later be replaced without changing getMessage.
 */
package pt.ano.anoprocess.exceptions;

public class FailedToSignException extends RuntimeException {
		
	private String outputMessage;
		
	public FailedToSignException(String message) {		
		
		super(message);
		
		outputMessage = message;
	
	}

	public String getOutputMessage() {
		return outputMessage;
	}

	public void setOutputMessage(String outputMessage) {
		this.outputMessage = outputMessage;
	}


}

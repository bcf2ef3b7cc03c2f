/*
 * Holds a list of Base64Attachment items; the list is stored and returned as given.
 */
package pt.ano.anoprocess.model;

import java.util.List;

public class Base64Attachments {
	
	private List<Base64Attachment> attachments;

	public List<Base64Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Base64Attachment> attachments) {
		this.attachments = attachments;
	}
}

/*
 * Holds a certificate's id, display name, validity flag, issuer name, provider type and usage
 * type, and renders them as a Jackson array node or as a text block.
 */
package pt.ano.dss;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

public class ANOCertificate {

	private String id;
	private String name;
	private boolean valid;
	private String provider;
	private ProviderType providerType;
	private CertificateType certificateType;

	public ANOCertificate(String id, String name, boolean valid, String provider, ProviderType providerType, CertificateType certificateType) {
		this.id = id;
		this.name = name;
		this.valid = valid;
		this.provider = provider;
		this.providerType = providerType;
		this.certificateType = certificateType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isSignCertificate() {
		return certificateType == CertificateType.SIGN;
	}

	/**
	 * The array order is id, name, provider, provider type, valid, certificate type. providerType
	 * must not be null, while a null certificateType becomes the string "null".
	 */
	public ArrayNode getArrayNode() {
		ObjectMapper mapper = new ObjectMapper();
		return mapper
				.createArrayNode()
				.add(this.id)
				.add(this.name)
				.add(this.provider)
				.add(this.providerType.toString())
				.add(this.valid)
				.add(String.valueOf(this.certificateType));
	}

	@Override
	public String toString() {
		// The certificate type is not included in this text.
		return "ANOCertificate[\n" +
				"\tID: " + id + "\n" +
				"\tNOME: " + name + "\n" +
				"\tPROVIDER: " + provider + "\n" +
				"\tPROVIDER_TYPE: " + providerType +"\n"+
				"\tVALID: " + valid + "\n" +
				"]\n";
	}
}

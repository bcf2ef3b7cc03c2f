/*
 * Certificate usage: SIGN when key usage bit 1 is set, otherwise AUTH.
 */
package pt.ano.dss;

public enum CertificateType {
	AUTH,
	SIGN
}

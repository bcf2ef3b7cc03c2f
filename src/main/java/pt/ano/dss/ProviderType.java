/*
 * Signing provider: GOVPT for citizen-card certificates, ESIGN for a key found in an OS token
 * connection, NONE when no usable key was found.
 */
package pt.ano.dss;

public enum ProviderType {
	GOVPT,
	ESIGN,
	NONE
}

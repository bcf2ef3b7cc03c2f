/* Stand-in of the Citizen Card middleware (device and native library are not available here): see README.md. */
package pt.gov.cartaodecidadao;

public enum PTEID_SignatureLevel {
    PTEID_LEVEL_BASIC, PTEID_LEVEL_TIMESTAMP, PTEID_LEVEL_LTV
}

/* Stand-in of the Citizen Card middleware (device and native library are not available here): see README.md. */
package pt.gov.cartaodecidadao;

public interface pteidlibJava_WrapperConstants {
    int EIDMW_ERR_CARD = 0xe1d00200;
    int EIDMW_ERR_NO_CARD = 0xe1d00205;
    int EIDMW_ERR_FILE_IO = 0xe1d00500;
    int EIDMW_TIMESTAMP_ERROR = 0xe1d00e01;
    int EIDMW_LTV_ERROR = 0xe1d00e02;
}

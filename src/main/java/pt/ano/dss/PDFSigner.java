/*
 * Contract for signing PDFs into an output folder with the key that a SignatureInfo describes. It
 * takes three forms: one file with a stamp, many files sharing one stamp, or path-and-stamp pairs.
 * ProvidersController picks the implementation and afterwards closes any native Windows token.
 */
package pt.ano.dss;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import pt.ano.dss.util.Tuple;
import pt.gov.cartaodecidadao.PTEID_Exception;

public interface PDFSigner {
    void sign(String path, String outputFolder, SignatureInfo signatureInfo, AnoStamp stamp) throws IOException, NoSuchAlgorithmException, PTEID_Exception;
    void sign(List<String> paths, String outputFolder, SignatureInfo signatureInfo, AnoStamp stamp) throws IOException, NoSuchAlgorithmException, PTEID_Exception;
    void sign(List<Tuple<String, AnoStamp>> pairs, String outputFolder, SignatureInfo signatureInfo) throws IOException, NoSuchAlgorithmException, PTEID_Exception;
}

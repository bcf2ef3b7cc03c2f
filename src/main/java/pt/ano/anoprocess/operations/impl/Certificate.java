package pt.ano.anoprocess.operations.impl;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.certificate.CertificateContext;
import pt.ano.anoprocess.operations.AnoAppletExecutor;

/**
 * This class will handle the requests for the certificate 
 * 
 */
public class Certificate implements AnoAppletExecutor<CertificateContext> {

    protected final Logger log = Logger.getLogger(this.getClass());

    @Override
    public void execute(CertificateContext executionContext) {
    }

}

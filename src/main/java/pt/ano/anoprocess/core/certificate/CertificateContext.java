/*
 * Execution context that carries one value, the named argument "type" from the command line. build
 * parses the raw arguments with OptionParser and the constructor only stores that value for
 * getType.
 */
package pt.ano.anoprocess.core.certificate;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.servletclient.context.AbstractExecutionContext;

public class CertificateContext extends AbstractExecutionContext {

    private final String type;

    public CertificateContext(String type) {
        super();
        this.type = type;
    }

    public static CertificateContext build(String[] args) {
        OptionParser options = OptionParser.parse(args);
        return new CertificateContext(options.getNamedArgument("type"));
    }

    public String getType() {
        return type;
    }
}

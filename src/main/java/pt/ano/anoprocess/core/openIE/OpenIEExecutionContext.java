/*
 * Execution context holding the named argument "url" from the command line; build parses args with
 * OptionParser and hands that value to the constructor, which only stores it for getUrl.
 */
package pt.ano.anoprocess.core.openIE;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.servletclient.context.AbstractExecutionContext;

public class OpenIEExecutionContext extends AbstractExecutionContext {

    private final String url;

    public OpenIEExecutionContext(String url) {
        super();
        this.url = url;
    }

    public static OpenIEExecutionContext build(String[] args) {
        OptionParser options = OptionParser.parse(args);
        return new OpenIEExecutionContext(options.getNamedArgument("url"));
    }

    public String getUrl() {
        return url;
    }
}

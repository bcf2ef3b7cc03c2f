/*
 * Holds the connection, credential, workspace and printing settings for a label job, all parsed
 * once from command-line arguments by build. The workspace option is chosen by the current
 * operating system, and the credentials and target path arrive Base64-encoded and are decoded
 * here. The printing values are kept for the executor side through plain getters. All fields are
 * final, so a context never changes after it is built.
 */
package pt.ano.anoprocess.core.label;

import org.apache.commons.codec.binary.Base64;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.servletclient.context.AbstractExecutionContext;

public class LabelExecutionContext extends AbstractExecutionContext {

    /**
     * Path already decoded from Base64; LabelController encodes it again when requesting the file.
     */
    private final String path;
    private final String printerName;
    private final double horizontalMargin;
    private final double verticalMargin;
    private final boolean showConfigDialog;

    public LabelExecutionContext(final String callerId, final String scheme, final String host,
            final int port, final String authenticationType,
            final String credentialsToken, final String pathProvider,
            final String workspacePath, final String path, final String printerName,
            final double horizontalMargin, final double verticalMargin, final boolean showConfigDialog, final String hashRequest) {
        // pathProvider is passed in two consecutive super-constructor slots, with workspacePath
        // and hashRequest following them.
        super(callerId, scheme, host, port, authenticationType,
                credentialsToken, null, pathProvider, pathProvider, workspacePath, hashRequest
        );

        this.path = path;
        this.printerName = printerName;
        this.horizontalMargin = horizontalMargin;
        this.verticalMargin = verticalMargin;
        this.showConfigDialog = showConfigDialog;
    }

    public static LabelExecutionContext build(final String[] args) {
        String operatingSystem = System.getProperty("os.name");
        String osToken = "";
        // The lower-cased os.name selects which of dirWin, dirLinux or dirMac is read; any other
        // system makes build throw, and the message names the system.
        if (operatingSystem.toLowerCase().contains("windows")) {
            osToken = "Win";
        } else if (operatingSystem.toLowerCase().contains("linux")) {
            osToken = "Linux";
        } else if (operatingSystem.toLowerCase().contains("mac")) {
            osToken = "Mac";
        } else {
            throw new UnsupportedOperationException(String.format("Not supported for %1$1s", operatingSystem));
        }

        final OptionParser options = OptionParser.parse(args);

        final String callerId = options.getNamedArgument("callerId");
        final String scheme = options.getNamedArgument("schema");
        final String host = options.getNamedArgument("host");
        final int port = Integer.parseInt(options.getNamedArgument("port"));
        final String pathProvider = options.getNamedArgument("pathProvider");
        final String ct = options.getNamedArgument("cT");
        final String hashRequest = options.getNamedArgument("hashRequest");
        String workspacePath = options.getNamedArgument("dir" + osToken);
        // Every "]]" sequence is removed from the workspace path, so "C:\\labels]]" becomes
        // "C:\\labels".
        workspacePath = workspacePath.replaceAll("]]", "");

        // cT decodes to "type/token" and is split only at the first slash, so "basic/ab/c" gives
        // type "basic" and token "ab/c". A decoded value without a slash leaves split with one
        // element, and reading split[1] then throws ArrayIndexOutOfBoundsException.
        final String decodedCredentialsArg = new String(Base64.decodeBase64(ct));
        final String[] split = decodedCredentialsArg.split("/", 2);
        final String authenticationType = split[0];
        final String credentialsToken = split[1];

        // Both decodes use the platform default charset to turn bytes back into text.
        final String path = new String(Base64.decodeBase64(options.getNamedArgument("path")));

        final String printerName = options.getNamedArgument("GSP_285");
        // The margins must parse as doubles, for example "2.5"; a value that does not parse makes
        // Double.parseDouble throw NumberFormatException, and no context is built.
        final double horizontalMargin = Double.parseDouble(options.getNamedArgument("GSP_286"));
        final double verticalMargin = Double.parseDouble(options.getNamedArgument("GSP_287"));
        // True only when the option equals exactly "S".
        final boolean showConfigDialog = "S".equals(options.getNamedArgument("GSP_288"));

        return new LabelExecutionContext(callerId, scheme, host, port,
                authenticationType, credentialsToken, pathProvider,
                workspacePath, path, printerName, horizontalMargin, verticalMargin,
                showConfigDialog, hashRequest
        );
    }

    public String getPath() {
        return path;
    }

    public String getPrinterName() {
        return printerName;
    }

    public double getHorizontalMargin() {
        return horizontalMargin;
    }

    public double getVerticalMargin() {
        return verticalMargin;
    }

    public boolean getShowConfigDialog() {
        return showConfigDialog;
    }
}

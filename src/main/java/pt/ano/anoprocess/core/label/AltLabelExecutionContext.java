/*
 * Builds the settings for the label download that forwards arbitrary request parameters instead of
 * a single encoded path. build picks the workspace option that matches the current operating
 * system and reads the connection and printing options. Every other named argument is passed on to
 * the server through requestParameters. The super call fixes the authentication type to "none" and
 * leaves the caller id, credentials token, path and hash request null.
 */
package pt.ano.anoprocess.core.label;

import java.util.HashMap;
import java.util.Map;

import pt.ano.anoprocess.core.OptionParser;

public class AltLabelExecutionContext extends LabelExecutionContext {

    /**
     * Named arguments left after the keys this class consumes are removed; AltLabelController
     * sends them with the file request.
     */
    private final Map<String, String> requestParameters;

    public AltLabelExecutionContext(final String scheme,
            final String host, final int port, final String workspacePath,
            final String pathProvider, final String printerName,
            final double horizontalMargin, final double verticalMargin, final boolean showConfigDialog, final Map<String, String> requestParameters
    ) {
        super(null,
                scheme, host, port, "none", null, pathProvider,
                workspacePath, null, printerName, horizontalMargin, verticalMargin,
                showConfigDialog, null
        );

        this.requestParameters = requestParameters;
    }

    public static AltLabelExecutionContext build(final String[] args) {

        String operatingSystem = System.getProperty("os.name");
        String osToken = "";
        // The lower-cased os.name picks the suffix of the workspace option: "Windows 10" gives
        // "Win", so the option read is dirWin. A name matching none of the three aborts the build,
        // and the message includes that name.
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

        final String scheme = options.getNamedArgument("schema");
        final String host = options.getNamedArgument("host");
        final int port = Integer.parseInt(options.getNamedArgument("port"));
        final String pathProvider = options.getNamedArgument("pathProvider");
        String workspacePath = options.getNamedArgument("dir" + osToken);
        // Every "]]" sequence is stripped from the path, so "/tmp/labels]]" becomes "/tmp/labels".
        workspacePath = workspacePath.replaceAll("]]", "");

        final String printerName = options.getNamedArgument("GSP_285");
        final double horizontalMargin = Double.parseDouble(options.getNamedArgument("GSP_286"));
        final double verticalMargin = Double.parseDouble(options.getNamedArgument("GSP_287"));
        // The dialog flag is true only for the exact value "S"; any other value, including
        // lower-case "s", gives false.
        final boolean showConfigDialog = "S".equals(options.getNamedArgument("GSP_288"));

        // everything not consumed above is forwarded to the server request
        Map<String, String> requestParameters = new HashMap<>();
        requestParameters.putAll(options.getNamedArguments());

        requestParameters.remove("schema");
        requestParameters.remove("host");
        requestParameters.remove("port");
        requestParameters.remove("pathProvider");
        // All three workspace keys are removed whatever the current OS, so none of them is
        // forwarded. Given one extra named argument id with value 7, the map ends as just {id=7}.
        requestParameters.remove("dirWin");
        requestParameters.remove("dirLinux");
        requestParameters.remove("dirMac");
        requestParameters.remove("GSP_285");
        requestParameters.remove("GSP_286");
        requestParameters.remove("GSP_287");
        requestParameters.remove("GSP_288");

        return new AltLabelExecutionContext(scheme, host, port,
                workspacePath, pathProvider, printerName,
                horizontalMargin, verticalMargin, showConfigDialog,
                requestParameters
        );
    }

    public Map<String, String> getRequestParameters() {
        return requestParameters;
    }
}

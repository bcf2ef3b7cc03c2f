package pt.ano.anoprocess.core.mdd;

import org.apache.commons.codec.binary.Base64;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.servletclient.context.AbstractExecutionContext;

/**
 * Holds the connection, credential and scanning settings for a scan-and-upload job, parsed once
 * from command-line arguments by build. Most settings are kept as raw strings with getters and are
 * not checked or converted here. The four stamping settings are filled only when the
 * stampPaperStreamBefore flag is present. Otherwise they are false and null, which is also what
 * the shorter constructor supplies. Every field is final, so a context does not change after
 * construction.
 */
public class MDDExecutionContext extends AbstractExecutionContext {

    /**
     * Filled from the configurationMdd option and sent as did when MDDController uploads the scan.
     */
    private final String departmentId;
    private final String setupScanner;
    private final String selectScanner;
    private final String digitizedDocumentId;
    private final String applicationName;
    /**
     * vmin and vmax are kept as unparsed strings; no numeric check is made here.
     */
    private final String vmin;
    private final String vmax;
    /**
     * Whether the stamping step was asked for; when false, processNumber, pfimportPath and
     * pfexportPath are null.
     */
    private final boolean stampPaperStreamBefore;
    private final String processNumber;
    private final String pfimportPath;
    private final String pfexportPath;

    public MDDExecutionContext(final String callerId, final String scheme, final String host,
            final int port, final String authenticationType,
            final String credentialsToken, final String departmentId,
            final String postFilesPath, final String pathImages,
            final String setupScanner, final String hashRequest, final String selectScanner, final String digitizedDocumentId,
            final String vmin, final String vmax, final String applicationName) {
        // Delegates to the full constructor with stamping off and the three stamping settings
        // null, matching what build produces without the stampPaperStreamBefore flag.
        this(callerId, scheme, host, port, authenticationType, credentialsToken, departmentId, postFilesPath, pathImages, setupScanner, hashRequest, selectScanner, digitizedDocumentId, vmin, vmax, applicationName, false, null, null, null);
    }

    public MDDExecutionContext(final String callerId, final String scheme, final String host,
            final int port, final String authenticationType,
            final String credentialsToken, final String departmentId,
            final String postFilesPath, final String pathImages,
            final String setupScanner, final String hashRequest, final String selectScanner, final String digitizedDocumentId,
            final String vmin, final String vmax, final String applicationName, final boolean stampPaperStreamBefore,
            final String processNumber, final String pfimportPath, final String pfexportPath) {
        // Two nulls come before postFilesPath, then pathImages and hashRequest. pathImages sits in
        // the slot that LabelExecutionContext fills with its workspace path.
        super(callerId, scheme, host, port, authenticationType, credentialsToken, null, null, postFilesPath, pathImages, hashRequest);
        this.departmentId = departmentId;
        this.setupScanner = setupScanner;
        this.selectScanner = selectScanner;
        this.digitizedDocumentId = digitizedDocumentId;
        this.vmin = vmin;
        this.vmax = vmax;
        this.applicationName = applicationName;
        this.stampPaperStreamBefore = stampPaperStreamBefore;
        this.processNumber = processNumber;
        this.pfimportPath = pfimportPath;
        this.pfexportPath = pfexportPath;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public String getSetupScanner() {
        return setupScanner;
    }

    public String getSelectScanner() {
        return selectScanner;
    }

    public String getDigitizedDocumentId() {
        return digitizedDocumentId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getVmin() {
        return vmin;
    }

    public String getVmax() {
        return vmax;
    }

    public boolean isStampPaperStreamBefore() {
        return stampPaperStreamBefore;
    }

    public String getProcessNumber() {
        return processNumber;
    }

    public String getPfimportPath() {
        return pfimportPath;
    }

    public String getPfexportPath() {
        return pfexportPath;
    }

    public static MDDExecutionContext build(final String[] args) {

        final OptionParser options = OptionParser.parse(args);

        final String callerId = options.getNamedArgument("callerId");
        final String departmentId = options.getNamedArgument("configurationMdd");
        final String scheme = options.getNamedArgument("schema");
        final String host = options.getNamedArgument("host");
        // The port must parse as an int; for example, "8443" gives 8443, and a missing or
        // non-numeric value makes Integer.parseInt throw before any context is built.
        final int port = Integer.parseInt(options.getNamedArgument("port"));
        final String postPath = options.getNamedArgument("pathProvider");
        final String ct = options.getNamedArgument("cT");
        final String decodedCredentialsArg = new String(Base64.decodeBase64(ct));
        // The decoded cT is split only at the first slash: "basic/x/y" gives type "basic" and
        // token "x/y". Without any slash, split has a single element, and split[1] throws
        // ArrayIndexOutOfBoundsException.
        final String[] split = decodedCredentialsArg.split("/", 2);
        final String authenticationType = split[0];
        final String credentialsToken = split[1];
        // The pathImageV option gives the path whose parent directory MDDController prepares and
        // later uploads.
        final String pathImages = options.getNamedArgument("pathImageV");
        final String setupScanner = options.getNamedArgument("setupScanner");
        final String hashRequest = options.getNamedArgument("hashRequest");
        final String selectScanner = options.getNamedArgument("selectScanner");
        final String digitizedDocumentId = options.getNamedArgument("digitizedDocumentId");
        final String vmin = options.getNamedArgument("vmin");
        final String vmax = options.getNamedArgument("vmax");
        final String applicationName = options.getNamedArgument("applicationName");
        boolean stampPaperStreamBefore = false;
        String processNumber = null;
        String pfimportPath = null;
        String pfexportPath = null;
        // The stamping settings are read only when the bare flag is present; named arguments with
        // those names are ignored otherwise.
        if (options.getFlags().contains("stampPaperStreamBefore")) {
            stampPaperStreamBefore = true;
            processNumber = options.getNamedArgument("proc_num");
            pfimportPath = options.getNamedArgument("pfimportPath");
            pfexportPath = options.getNamedArgument("pfexportPath");
        }

        return new MDDExecutionContext(callerId, scheme, host, port,
                authenticationType, credentialsToken, departmentId,
                postPath, pathImages, setupScanner, hashRequest, selectScanner, digitizedDocumentId, vmin, vmax, applicationName, stampPaperStreamBefore, processNumber, pfimportPath, pfexportPath
        );
    }
}

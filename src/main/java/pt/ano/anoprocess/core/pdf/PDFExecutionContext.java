/*
 * Holds the connection and file settings for one PDF session, parsed from command-line style
 * arguments. build checks the operating system and reads the workspace argument for that system.
 * It decodes the Base64 credentials argument into an authentication type and token, parses four
 * integer ping settings, and passes everything to the constructor. One provider path serves for
 * both download and upload, and no ping path is set. Every field is final except submitChanges,
 * which defaults to true. PDFController reads submitChanges when deciding whether to upload the
 * file.
 */
package pt.ano.anoprocess.core.pdf;

import org.apache.commons.codec.binary.Base64;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.servletclient.context.AbstractExecutionContext;

public class PDFExecutionContext extends AbstractExecutionContext {

    /**
     * Identifies the file that PDFController downloads from the server.
     */
    private final String fileHash;
    private final int numeroDePingsAoFicheiroAntesDeExistir;
    private final int tempoEntrePingsAntesDoFicheiroExistir;
    private final int numeroDePingsAoFicheiroDepoisDeExistir;
    private final int tempoEntrePingDepoisDoFicheiroExistir;
    private final String checkoutId;
    /**
     * The only mutable field; it starts true and can be switched off through the setter.
     */
    private boolean submitChanges = true;

    /**
     * requestHash comes after fileHash here, but it is passed as the last argument to the
     * superclass. The PDF-specific values stay in this class.
     */
    public PDFExecutionContext(String callerId, String scheme, String host, int port, String authenticationType, String credentialsToken,
            String pingPath, String getFilesPath, String postFilesPath, String workspacePath, String fileHash, String requestHash, int numeroDePingsAoFicheiroAntesDeExistir,
            int tempoEntrePingsAntesDoFicheiroExistir, int numeroDePingsAoFicheiroDepoisDeExistir, int tempoEntrePingDepoisDoFicheiroExistir, String checkoutId) {
        super(callerId, scheme, host, port, authenticationType, credentialsToken, pingPath, getFilesPath, postFilesPath, workspacePath, requestHash);
        log.info("#SA2");
        this.fileHash = fileHash;
        this.tempoEntrePingsAntesDoFicheiroExistir = tempoEntrePingsAntesDoFicheiroExistir;
        this.numeroDePingsAoFicheiroAntesDeExistir = numeroDePingsAoFicheiroAntesDeExistir;
        this.tempoEntrePingDepoisDoFicheiroExistir = tempoEntrePingDepoisDoFicheiroExistir;
        this.numeroDePingsAoFicheiroDepoisDeExistir = numeroDePingsAoFicheiroDepoisDeExistir;
        this.checkoutId = checkoutId;
    }

    /**
     * The operating system check runs before any argument is parsed. An unsupported system fails
     * even when the arguments are valid.
     */
    public static PDFExecutionContext build(String args[]) {
        log.info("#SA0.1");
        String operatingSystem = System.getProperty("os.name");
        String osToken = "";

        // The checks run in order on the lowercased name. "Windows 10" gives "Win", so the key
        // "dirWin" is read. "Linux" gives "dirLinux" and "Mac OS X" gives "dirMac".
        if (operatingSystem.toLowerCase().contains("windows")) {
            osToken = "Win";
        } else if (operatingSystem.toLowerCase().contains("linux")) {
            osToken = "Linux";
        } else if (operatingSystem.toLowerCase().contains("mac")) {
            osToken = "Mac";
        } else {
            // The %1$1s specifier prints the first argument with a minimum width of one, so the
            // full system name appears in the message.
            throw new UnsupportedOperationException(String.format("Not supported for %1$1s", operatingSystem));
        }

        OptionParser options = OptionParser.parse(args);

        String callerId = options.getNamedArgument("callerId");
        String scheme = options.getNamedArgument("schema");
        String host = options.getNamedArgument("host");
        // A non-numeric port makes Integer.parseInt throw NumberFormatException, and build fails.
        int port = Integer.parseInt(options.getNamedArgument("port"));
        String workspacePath = options.getNamedArgument("dir" + osToken);
        // A lone ] is a literal in Java regex, so every "]]" pair is removed; "/tmp/ws]]" becomes
        // "/tmp/ws".
        workspacePath= workspacePath.replaceAll("]]", "");
        String getPostPath = options.getNamedArgument("pathProvider");
        String CT = options.getNamedArgument("cT");
        // The decode uses the platform default charset. split with limit 2 cuts only at the first
        // "/", so "type/ab/cd" gives type "type" and token "ab/cd". A decoded value without "/"
        // yields one element, and split[1] throws ArrayIndexOutOfBoundsException.
        String decodedCredentialsArg = new String(Base64.decodeBase64(CT));
        String[] split = decodedCredentialsArg.split("/",2);
        String authenticationType = split[0];
        String credentialsToken = split[1];
        String fileHash = options.getNamedArgument("fileHash");
        String hashRequest = options.getNamedArgument("hashRequest");
        
        // All four ping settings are required integers; any non-numeric value throws
        // NumberFormatException here.
        int numeroDePingsAoFicheiroAntesDeExistir = Integer.parseInt(options.getNamedArgument("numeroDePingsAoFicheiroAntesDeExistir"));
        int tempoEntrePingsAntesDoFicheiroExistir = Integer.parseInt(options.getNamedArgument("tempoEntrePingsAntesDoFicheiroExistir"));
        int numeroDePingsAoFicheiroDepoisDeExistir = Integer.parseInt(options.getNamedArgument("numeroDePingsAoFicheiroDepoisDeExistir"));
        int tempoEntrePingDepoisDoFicheiroExistir = Integer.parseInt(options.getNamedArgument("tempoEntrePingDepoisDoFicheiroExistir"));
        String checkoutId = options.getNamedArgument("checkoutId");
        log.info("numeroDePingsAoFicheiroAntesDeExistir  PDF#SA3-> " + numeroDePingsAoFicheiroAntesDeExistir );
        log.info("tempoEntrePingsAntesDoFicheiroExistir -> " + tempoEntrePingsAntesDoFicheiroExistir);
        log.info("numeroDePingsAoFicheiroDepoisDeExistir -> " + numeroDePingsAoFicheiroDepoisDeExistir);
        log.info("tempoEntrePingDepoisDoFicheiroExistir -> " + tempoEntrePingDepoisDoFicheiroExistir);
        log.info("#SA1");
        // null fills the ping path, and getPostPath serves as both the get-files and post-files
        // path.
        return new PDFExecutionContext(callerId, scheme, host, port, authenticationType, credentialsToken, null, getPostPath, getPostPath, workspacePath, fileHash, hashRequest, numeroDePingsAoFicheiroAntesDeExistir, tempoEntrePingsAntesDoFicheiroExistir, numeroDePingsAoFicheiroDepoisDeExistir, tempoEntrePingDepoisDoFicheiroExistir, checkoutId);

    }

    /**
     * The credentials token shows as "****" when set and null otherwise, so the token text is
     * never printed. checkoutId and submitChanges are not included.
     */
    @Override
    public String toString() {
        return "PDFExecutionContext{"
                + " callerId=" + getCallerId()
                + ", scheme=" + getScheme()
                + ", host=" + getHost()
                + ", port=" + getPort()
                + ", authenticationType=" + getAuthenticationType()
                + ", credentialsToken=" + (getCredentialsToken() != null ? "****" : null)
                + ", pingPath=" + getPingPath()
                + ", getFilesPath=" + getGetFilesPath()
                + ", postFilesPath=" + getPostFilesPath()
                + ", workspacePath=" + getWorkspacePath()
                + ", fileHash=" + getFileHash()
                + ", TempoEntrePingsAntesDoFicheiroExistir=" + getTempoEntrePingsAntesDoFicheiroExistir()
                + ", NumeroDePingsAoFicheiroAntesDeExistir=" + getNumeroDePingsAoFicheiroAntesDeExistir()
                + ", TempoEntrePingDepoisDoFicheiroExistir=" + getTempoEntrePingDepoisDoFicheiroExistir()
                + ", numeroDePingsAoFicheiroDepoisDeExistir=" + getNumeroDePingsAoFicheiroDepoisDeExistir()
                + '}';
    }

    public String getFileHash() {
        return fileHash;
    }

    public int getTempoEntrePingsAntesDoFicheiroExistir() {
        return tempoEntrePingsAntesDoFicheiroExistir;
    }

    public int getNumeroDePingsAoFicheiroAntesDeExistir() {
        return numeroDePingsAoFicheiroAntesDeExistir;
    }

    public int getTempoEntrePingDepoisDoFicheiroExistir() {
        return tempoEntrePingDepoisDoFicheiroExistir;
    }

    public int getNumeroDePingsAoFicheiroDepoisDeExistir() {
        return numeroDePingsAoFicheiroDepoisDeExistir;
    }
    public String getCheckoutId() {
        return checkoutId;
    }
    /**
     * PDFController reads this in beforeStop to decide whether to attach the file and report
     * fileChanged.
     */
    public boolean getSubmitChanges() {
        return submitChanges;
    }
    public void setSubmitChanges(boolean submitChanges) {
        this.submitChanges = submitChanges;
    }


}

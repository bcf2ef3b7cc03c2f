/*
 * Turns the command-line arguments of a document session into a context. build chooses the
 * OS-specific workspace option and decodes the Base64 credentials option into an authentication
 * type and a token. It then parses the four integer launcher settings, reads the file hash,
 * request hash and checkout id, and calls the constructor, which gives the connection fields to
 * AbstractExecutionContext. Every field is final except submitChanges, which DocumentController
 * reads in beforeStop to decide whether the file is uploaded.
 */
package pt.ano.anoprocess.core.document;

import org.apache.commons.codec.binary.Base64;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.servletclient.context.AbstractExecutionContext;

public class DocumentExecutionContext extends AbstractExecutionContext {

    private final String fileHash;

    private final int numeroDePingsAoFicheiroAntesDeExistir;

    private final int tempoEntrePingsAntesDoFicheiroExistir;

    private final int numeroDePingsAoFicheiroDepoisDeExistir;

    private final int tempoEntrePingDepoisDoFicheiroExistir;

    private final String checkoutId;

    /**
     * Defaults to true; after construction, setSubmitChanges is the only way to change it.
     */
    private boolean submitChanges = true;

    /**
     * The four int parameters share a type, so their positional order must match the call in
     * build. requestHash is passed to the superclass as its last argument rather than stored here.
     */
    public DocumentExecutionContext(String clientId,
            String scheme, String host, int port, String authenticationType,
            String credentialsToken, String pingPath, String getFilesPath,
            String postFilesPath, String workspacePath, String fileHash,
            String requestHash, int numeroDePingsAoFicheiroAntesDeExistir,
            int tempoEntrePingsAntesDoFicheiroExistir,
            int numeroDePingsAoFicheiroDepoisDeExistir,
            int tempoEntrePingDepoisDoFicheiroExistir, String checkoutId) {
        super(clientId, scheme, host, port, authenticationType,
                credentialsToken, pingPath, getFilesPath, postFilesPath,
                workspacePath, requestHash);
        this.fileHash = fileHash;
        this.tempoEntrePingsAntesDoFicheiroExistir = tempoEntrePingsAntesDoFicheiroExistir;
        this.numeroDePingsAoFicheiroAntesDeExistir = numeroDePingsAoFicheiroAntesDeExistir;
        this.tempoEntrePingDepoisDoFicheiroExistir = tempoEntrePingDepoisDoFicheiroExistir;
        this.numeroDePingsAoFicheiroDepoisDeExistir = numeroDePingsAoFicheiroDepoisDeExistir;
        this.checkoutId = checkoutId;
    }

    public static DocumentExecutionContext build(String[] args) {
        // A name containing windows, linux or mac, checked in lower case, picks the Win, Linux or
        // Mac suffix, so Linux reads dirLinux. Any other OS throws UnsupportedOperationException
        // before any option is parsed.
        String operatingSystem = System.getProperty("os.name");
        String osToken = "";
        if (operatingSystem.toLowerCase().contains("windows")) {
            osToken = "Win";
        } else if (operatingSystem.toLowerCase().contains("linux")) {
            osToken = "Linux";
        } else if (operatingSystem.toLowerCase().contains("mac")) {
            osToken = "Mac";
        } else {
            throw new UnsupportedOperationException(String.format(
                    "Not supported for %1$1s", operatingSystem));
        }

        OptionParser options = OptionParser.parse(args);

        String callerId = options.getNamedArgument("callerId");

        String scheme = options.getNamedArgument("schema");
        String host = options.getNamedArgument("host");
        int port = Integer.parseInt(options.getNamedArgument("port"));

        String workspacePath = options.getNamedArgument("dir" + osToken);
        // Removes every ]] from the workspace path, since an unmatched ] is literal in the regex;
        // for example, work]]dir becomes workdir.
        workspacePath = workspacePath.replaceAll("]]", "");

        // One pathProvider value is used for both the get and the post files path.
        String getPostPath = options.getNamedArgument("pathProvider");
        // Document sessions get no ping path, unlike the fixed /ping/ of the digital-sign context.
        String pingPath = null;

        String ct = options.getNamedArgument("cT");
        String decodedCredentialsArg = new String(Base64.decodeBase64(ct));

        // Splitting only at the first slash keeps any later slashes in the token, so type/a/b
        // gives type and a/b. A decoded value without a slash makes split[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] split = decodedCredentialsArg.split("/", 2);
        String authenticationType = split[0];
        String credentialsToken = split[1];

        String fileHash = options.getNamedArgument("fileHash");

        String hashRequest = options.getNamedArgument("hashRequest");

        // Each of the four settings must be a decimal integer; a value such as 10s makes
        // Integer.parseInt throw NumberFormatException, and no context is built.
        int numeroDePingsAoFicheiroAntesDeExistir = Integer
                .parseInt(options
                        .getNamedArgument("numeroDePingsAoFicheiroAntesDeExistir"));

        int tempoEntrePingsAntesDoFicheiroExistir = Integer
                .parseInt(options
                        .getNamedArgument("tempoEntrePingsAntesDoFicheiroExistir"));

        int numeroDePingsAoFicheiroDepoisDeExistir = Integer
                .parseInt(options
                        .getNamedArgument("numeroDePingsAoFicheiroDepoisDeExistir"));

        int tempoEntrePingDepoisDoFicheiroExistir = Integer
                .parseInt(options
                        .getNamedArgument("tempoEntrePingDepoisDoFicheiroExistir"));
        String checkoutId = options.getNamedArgument("checkoutId");

        log.info("numeroDePingsAoFicheiroAntesDeExistir -> "
                + numeroDePingsAoFicheiroAntesDeExistir);
        log.info("tempoEntrePingsAntesDoFicheiroExistir -> "
                + tempoEntrePingsAntesDoFicheiroExistir);

        log.info("numeroDePingsAoFicheiroDepoisDeExistir -> "
                + numeroDePingsAoFicheiroDepoisDeExistir);
        log.info("tempoEntrePingDepoisDoFicheiroExistir -> "
                + tempoEntrePingDepoisDoFicheiroExistir);
        // fileHash comes before hashRequest in this call, and getPostPath fills both the get and
        // the post path slots.
        return new DocumentExecutionContext(callerId, scheme, host, port,
                authenticationType, credentialsToken, pingPath, getPostPath,
                getPostPath, workspacePath, fileHash, hashRequest,
                numeroDePingsAoFicheiroAntesDeExistir,
                tempoEntrePingsAntesDoFicheiroExistir,
                numeroDePingsAoFicheiroDepoisDeExistir,
                tempoEntrePingDepoisDoFicheiroExistir, checkoutId);
    }

    @Override
    public String toString() {
        // The credentials token appears only as ****, and checkoutId and submitChanges are left
        // out of the string.
        return "DocumentExecutionContext{"
                + " callerId=" + this.getCallerId()
                + ", scheme=" + this.getScheme()
                + ", host=" + this.getHost()
                + ", port=" + this.getPort()
                + ", authenticationType=" + this.getAuthenticationType()
                + ", credentialsToken=" + (this.getCredentialsToken() != null ? "****" : null)
                + ", pingPath=" + this.getPingPath()
                + ", getFilesPath=" + this.getGetFilesPath()
                + ", postFilesPath=" + this.getPostFilesPath()
                + ", workspacePath=" + this.getWorkspacePath()
                + ", fileHash=" + this.getFileHash()
                + ", TempoEntrePingsAntesDoFicheiroExistir=" + this.getTempoEntrePingsAntesDoFicheiroExistir()
                + ", NumeroDePingsAoFicheiroAntesDeExistir=" + this.getNumeroDePingsAoFicheiroAntesDeExistir()
                + ", TempoEntrePingDepoisDoFicheiroExistir=" + this.getTempoEntrePingDepoisDoFicheiroExistir()
                + ", numeroDePingsAoFicheiroDepoisDeExistir=" + this.getNumeroDePingsAoFicheiroDepoisDeExistir()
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

    public boolean getSubmitChanges() {
        return submitChanges;
    }

    /**
     * Setting this to false makes beforeStop post no file and report fileChanged as false.
     */
    public void setSubmitChanges(boolean submitChanges) {
        this.submitChanges = submitChanges;
    }

}

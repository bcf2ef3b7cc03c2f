/*
 * Turns the command-line arguments of a digital-sign run into an immutable context. build picks
 * the operating-system suffix and reads the named options. It decodes the Base64 credentials
 * option into an authentication type and a token, then passes everything to the constructor. The
 * constructor hands the connection fields to AbstractExecutionContext and keeps the sign-specific
 * values in final fields that are read through getters.
 */
package pt.ano.anoprocess.core.digitalSign;

import org.apache.commons.codec.binary.Base64;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.servletclient.context.AbstractExecutionContext;

public class DigitalSignExecutionContext extends AbstractExecutionContext {

    private final String hashFiles;

    private final String pathProvider;
    
    private final String applicationName;

    private final String vmin;

    private final String vmax;

    public DigitalSignExecutionContext(String hashFiles, String hashRequest, String clientId, String scheme, String host, int port, String authenticationType, String credentialsToken, String pingPath, String getFilesPath, String postFilesPath, String workspacePath, String pathProvider, String applicationName, String vmin, String vmax) {
        super(clientId, scheme, host, port, authenticationType, credentialsToken, pingPath, getFilesPath, postFilesPath, workspacePath, hashRequest);
        this.hashFiles = hashFiles;
        this.pathProvider = pathProvider;
        this.applicationName = applicationName;
        this.vmin = vmin;
        this.vmax = vmax;
    }

    /**
     * Build this class instance with the passed arguments
     *
     * @param args Arguments
     * @return Instance of <code>DigitalSignExecutionContext</code>
     */
    public static DigitalSignExecutionContext build(String[] args) {
        // The OS name selects which variant of the dir and name options is read: a name containing
        // windows gives the suffix Win, so dirWin and nameWin are used. Any OS that is not
        // Windows, Linux or Mac throws UnsupportedOperationException before any argument is
        // parsed.
        String operatingSystem = System.getProperty("os.name");
        String osToken = "";
        if (operatingSystem.toLowerCase().contains("windows")) {
            osToken = "Win";
        } else if (operatingSystem.toLowerCase().contains("linux")) {
            osToken = "Linux";
        } else if (operatingSystem.toLowerCase().contains("mac")) {
            osToken = "Mac";
        } else {
            throw new UnsupportedOperationException(String.format("Not supported for %1$1s", operatingSystem));
        }
        OptionParser options = OptionParser.parse(args);
        String callerId = options.getNamedArgument("callerId");   
        String scheme  =    options.getNamedArgument("schema");  
        String host    =    options.getNamedArgument("host");    
        int port       =    Integer.parseInt(options.getNamedArgument("port"));           
        // The ping path is fixed here rather than taken from the arguments.
        String pingPath = "/ping/";                                        
        
        String ct = options.getNamedArgument("cT");
        String decodedCredentialsArg = new String(Base64.decodeBase64(ct));

        // The limit of 2 splits only at the first slash, so a decoded value of type/abc/def yields
        // type and abc/def. A value with no slash gives a one-element array, and split[1] then
        // throws ArrayIndexOutOfBoundsException.
        String[] split = decodedCredentialsArg.split("/", 2);
        String authenticationType = split[0];
        String credentialsToken = split[1];
        String workspacePath = options.getNamedArgument("dir" + osToken);
        // replaceAll takes a regex, but an unmatched closing bracket is literal there, so every ]]
        // is removed; for example, /home/u/work]] becomes /home/u/work.
        workspacePath = workspacePath.replaceAll("]]", "");
        String applicationName = options.getNamedArgument("name" + osToken);
        String hashFiles= options.getNamedArgument("fileHashes");
        String getFilesPath =options.getNamedArgument("pathProvider");  
        String hashRequest = options.getNamedArgument("hashRequest");
        String pathProvider = options.getNamedArgument("pathProviderToDigitalSign");
        String vmax = options.getNamedArgument("vmax");
        String vmin = options.getNamedArgument("vmin");

        // The pathProvider value serves as both the get and the post files path, while
        // pathProviderToDigitalSign is stored separately as pathProvider.
        return new DigitalSignExecutionContext(hashFiles, hashRequest, callerId, scheme, host, port, authenticationType, credentialsToken, pingPath, getFilesPath, getFilesPath, workspacePath,pathProvider,applicationName,vmin,vmax);
    }
   
    public String getHashFiles() {
        return hashFiles;
    }

    public String getPathProvider() {
        return pathProvider;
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

    @Override
    public String toString() {
        // When the credentials token is present it is printed as ****, so this string never shows
        // it.
        return "DigitalSignExecutionContext{" +
                "hashFiles=" + hashFiles +
                "callerId=" + getCallerId() +
                ", scheme=" + getScheme() +
                ", host=" + getHost() +
                ", port=" + getPort() +
                ", authenticationType=" + getAuthenticationType() +
                ", credentialsToken=" + (getCredentialsToken() != null ? "****" : null) +
                ", pingPath=" + getPingPath() +
                ", getFilesPath=" + getGetFilesPath() +
                ", postFilesPath=" + getPostFilesPath() +
                ", workspacePath=" + getWorkspacePath() +
                ", pathProvider=" + getPathProvider() +
                ", applicationName=" + getApplicationName() +
                ", vmin=" + getVmin() +
                ", vmax=" + getVmax() +
                '}';
    }

}

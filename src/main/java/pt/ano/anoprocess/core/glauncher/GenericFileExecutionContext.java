/*
 * Builds a server-connection context for fetching one file. Named options give host, port, scheme
 * and paths, the workspace directory option is chosen by the current operating system, and the
 * credentials arrive Base64-encoded in one option. The file hash is kept here, and everything else
 * goes to the parent constructor.
 */
package pt.ano.anoprocess.core.glauncher;

import org.apache.commons.codec.binary.Base64;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.servletclient.context.AbstractExecutionContext;

public class GenericFileExecutionContext extends AbstractExecutionContext {
    
    private final String fileHash;

    public GenericFileExecutionContext(String clientId, String scheme, String host, int port, String authenticationType,
        String credentialsToken, String pingPath, String getFilesPath, String postFilesPath, String workspacePath,
        String fileHash, String requestHash) {
        super(clientId, scheme, host, port, authenticationType, credentialsToken, pingPath, getFilesPath, postFilesPath,
            workspacePath, requestHash);
        
        this.fileHash = fileHash;
    }

    public static GenericFileExecutionContext build(String[] args) {

	    // Windows is tested before Linux and Mac. An os.name of "Mac OS X" lowercases to contain
	    // "mac" and gives "Mac", and a system matching none of them throws
	    // UnsupportedOperationException before any option is parsed.
	    String operatingSystem = System.getProperty("os.name");
	    String osToken = "";
	    if(operatingSystem.toLowerCase().contains("windows"))
	    {
		    osToken = "Win";
	    }
	    else if(operatingSystem.toLowerCase().contains("linux"))
	    {
		    osToken = "Linux";
	    }
	    else if(operatingSystem.toLowerCase().contains("mac"))
	    {
		    osToken = "Mac";
	    }
	    else
	    {
		    throw new UnsupportedOperationException(String.format("Not supported for %1$1s", operatingSystem));
	    }
	    
	    OptionParser options = OptionParser.parse(args);
        String callerId = options.getNamedArgument("callerId");
        String scheme = options.getNamedArgument("schema");
        String host = options.getNamedArgument("host");
        // A missing or non-numeric port throws NumberFormatException.
        int port = Integer.parseInt(options.getNamedArgument("port"));
        // Reads dirWin, dirLinux or dirMac. A missing value throws NullPointerException at
        // replaceAll, which strips every "]]", so "C:\ws]]" becomes "C:\ws".
        String workspacePath = options.getNamedArgument("dir" + osToken);
        workspacePath = workspacePath.replaceAll("]]", "");
        String getPostPath = options.getNamedArgument("pathProvider");

        // cT carries "authenticationType/credentialsToken" encoded in Base64
        String ct = options.getNamedArgument("cT");
        String decodedCredentialsArg = new String(Base64.decodeBase64(ct));
        // Limit 2 splits at the first slash only, so "basic/ab/cd" gives type "basic" and token
        // "ab/cd". Decoded text without a slash makes split[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] split = decodedCredentialsArg.split("/", 2);
        String authenticationType = split[0];
        String credentialsToken = split[1];

        String fileHash = options.getNamedArgument("fileHash");
        String hashRequest = options.getNamedArgument("hashRequest");
        // pingPath is null, and pathProvider serves as both the get and the post path.
        return new GenericFileExecutionContext(callerId, scheme, host, port, authenticationType, credentialsToken, null,
            getPostPath, getPostPath, workspacePath, fileHash, hashRequest);
    }

    public String getFileHash() {
        return fileHash;
    }
}

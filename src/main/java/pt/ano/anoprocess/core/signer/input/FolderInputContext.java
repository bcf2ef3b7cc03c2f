/*
 * Holds the three per-platform directory arguments read from the command line, and collects the
 * outcome of a folder-input run: a status string, a message, an optional extra case and the list
 * of encoded files. The static build parses the arguments. The remaining fields start null and are
 * filled afterwards through the setters and addEncodedFile. The controller later reads them back
 * to build its JSON reply.
 */
package pt.ano.anoprocess.core.signer.input;

import java.util.ArrayList;
import java.util.List;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.servletclient.context.AbstractExecutionContext;

public class FolderInputContext extends AbstractExecutionContext {
	private String dirWin, dirLinux, dirMac;
	private String responseMsg;
	private String response;
	private String responseExtraCase;
	
	/**
	 * Stays null until the first addEncodedFile or setEncodedFiles call, so readers must allow a
	 * null list when nothing was added.
	 */
	private  List<FileEncodedReply> encodedFiles;

	/**
	 * Only the directories are set here; with no explicit super call, the parent's no-argument
	 * constructor runs.
	 */
	public FolderInputContext(String dirWin, String dirLinux, String dirMac) {
		this.dirWin = dirWin;
		this.dirLinux = dirLinux;
		this.dirMac = dirMac;
	}

	public static FolderInputContext build(final String[] args) {
		OptionParser options = OptionParser.parse(args);

		String dirWin = options.getNamedArgument("dirWin");
		String dirLinux = options.getNamedArgument("dirLinux");
		String dirMac = options.getNamedArgument("dirMac");
	
		return new FolderInputContext(dirWin, dirLinux, dirMac);
	}

	/**
	 * Creates the list lazily on the first call, then appends, so files keep the order in which
	 * they were added.
	 */
	public void addEncodedFile(final String encoded, final String encoding, final String fileName) {
		if (getEncodedFiles() == null)
			setEncodedFiles(new ArrayList<>());
		getEncodedFiles().add(new FileEncodedReply(encoded, encoding, fileName));
	}

	public String getDirWin() {
		return dirWin;
	}

	public void setDirWin(String dirWin) {
		this.dirWin = dirWin;
	}

	public String getDirLinux() {
		return dirLinux;
	}

	public void setDirLinux(String dirLinux) {
		this.dirLinux = dirLinux;
	}

	public String getDirMac() {
		return dirMac;
	}

	public void setDirMac(String dirMac) {
		this.dirMac = dirMac;
	}
	
	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}	
	public String getResponseMsg() {
		return responseMsg;
	}

	public void setResponseMsg(String responseMsg) {
		this.responseMsg = responseMsg;
	}

	public List<FileEncodedReply> getEncodedFiles() {
		return encodedFiles;
	}

	public void setEncodedFiles(List<FileEncodedReply> encodedFiles) {
		this.encodedFiles = encodedFiles;
	}

	public String getResponseExtraCase() {
		return responseExtraCase;
	}

	public void setResponseExtraCase(String responseExtraCase) {
		this.responseExtraCase = responseExtraCase;
	}

	@Override
	public String toString() {
		return "FolderInputContext{" + 
				"none" + 
				'}';
	}
}

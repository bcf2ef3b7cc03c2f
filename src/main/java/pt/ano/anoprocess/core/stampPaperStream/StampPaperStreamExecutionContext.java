/*
 * Builds an immutable context for the paper-stream stamp from command-line arguments: a workspace
 * path, a process number, import and export paths, and a restore flag. Only the workspace path
 * goes to the parent context; the rest stay in final fields read by getters.
 */
package pt.ano.anoprocess.core.stampPaperStream;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.servletclient.context.AbstractExecutionContext;

public class StampPaperStreamExecutionContext extends AbstractExecutionContext {

	private final String processNumber;
	private final String pfimportPath;
	private final String pfexportPath;
	private final boolean restoreProfile;

	public StampPaperStreamExecutionContext(String workspacePath, String processNumber, String pfimportPath,
			String pfexportPath, boolean restoreProfile) {
		// Every connection-related position is null or 0; workspacePath is the one value the
		// parent receives.
		super(null, null, null, 0, null, null, null, null, null, workspacePath, null);
		this.processNumber = processNumber;
		this.pfimportPath = pfimportPath;
		this.pfexportPath = pfexportPath;
		this.restoreProfile = restoreProfile;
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

	public boolean isRestoreProfile() {
		return restoreProfile;
	}

	public static StampPaperStreamExecutionContext build(final String[] args) {
		OptionParser options = OptionParser.parse(args);

		String workspacePath = options.getNamedArgument("workspacePath");
		// Removes each ]] pair as literal text, so a]]b becomes ab and a]]]b becomes a]b.
		workspacePath=workspacePath.replaceAll("]]", "");
		String processNumber = options.getNamedArgument("proc_num");// "Número"
		String pfimportPath = options.getNamedArgument("pfimportPath");
		String pfexportPath = options.getNamedArgument("pfexportPath");
		// True only when the restoreProfile flag appears among the arguments.
		boolean restoreProfile = options.hasFlag("restoreProfile");

		return new StampPaperStreamExecutionContext(workspacePath, processNumber, pfimportPath, pfexportPath,
				restoreProfile);
	}

}

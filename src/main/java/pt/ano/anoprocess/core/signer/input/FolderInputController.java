/*
 * Runs the folder-input operation. buildContext parses the arguments into a FolderInputContext and
 * copies its directories into this controller, and buildExecutor supplies a FolderInput executor.
 * beforeStop turns the response fields left in the shared context into a JSON string. main
 * discards the result of init, whereas run passes sleepOnError and returns that result.
 */
package pt.ano.anoprocess.core.signer.input;

import org.json.JSONObject;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.FolderInput;

public class FolderInputController extends AbstractController<FolderInputContext> {
	
	public static void main(final String[] args) {
		new FolderInputController().init(args);
	}

	public static String run(final String[] args,final boolean sleepOnError) {
		return new FolderInputController().init(args,sleepOnError);
	}


	/**
	 * These are copies taken in buildContext; setting them later does not change the context.
	 */
	private String dirWin;
	private String dirLinux;
	private String dirMac;

	@Override
	protected FolderInputContext buildContext(final String[] args) {
		FolderInputContext c = FolderInputContext.build(args);
		dirWin=c.getDirWin();
		dirLinux=c.getDirLinux();
		dirMac=c.getDirMac();
	
		return c;
	}

	@Override
	protected boolean afterStart() throws Exception {
		return true;
	}

	@Override
	protected String beforeStop() throws Exception {
		
		// The status chooses the reply: error gives status and msg, adding responseExtraCase only
		// when it is non-null, and the other branch gives status and the encoded file list.
		if ("error".equals(executionContext.getResponse())) {
			JSONObject json = new JSONObject();
			json.put("status", executionContext.getResponse());
			json.put("msg", executionContext.getResponseMsg());
			if (executionContext.getResponseExtraCase() != null) {
				json.put("responseExtraCase", executionContext.getResponseExtraCase());
			}
			return json.toString();
		} else if ("sucess".equals(executionContext.getResponse())) {
			JSONObject json = new JSONObject();
			json.put("status",  executionContext.getResponse());
			json.put("files",executionContext.getEncodedFiles());
			return json.toString();
		}

		// Any other response value, null included, yields null instead of JSON.
		return null;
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

	@Override
	protected AnoAppletExecutor buildExecutor() {	
		return new FolderInput();
	}

}

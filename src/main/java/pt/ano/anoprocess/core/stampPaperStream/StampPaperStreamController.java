/*
 * Prepares and runs a paper-stream stamp. The context is built from the arguments, and afterStart
 * makes sure the folder that will hold the workspace path exists. A StampPaperStream executor does
 * the work, and beforeStop always reports OK.
 */
package pt.ano.anoprocess.core.stampPaperStream;

import java.io.File;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.StampPaperStream;

public class StampPaperStreamController extends AbstractController<StampPaperStreamExecutionContext> {
	private final Logger log = Logger.getLogger(this.getClass());

	public static void main(final String[] args) {
		new StampPaperStreamController().init(args);
	}

	public static String run(final String[] args, final boolean sleepOnError) {
		return new StampPaperStreamController().init(args, sleepOnError);
	}

	@Override
	public boolean afterStart() throws Exception {
		if (executionContext.getWorkspacePath() != null) {
			/**
			 * verificar se a diretoria já existe
			 */
			String totalPath = executionContext.getWorkspacePath();
			int lastIndexWin = totalPath.lastIndexOf("\\");
			int lastIndexUnix = totalPath.lastIndexOf("/");
			// The parent folder ends at whichever separator comes last, so Windows and Unix paths
			// are both handled: C:\ws\job\out gives C:\ws\job. With no separator the index is -1
			// and substring throws StringIndexOutOfBoundsException.
			String path = totalPath.substring(0, Math.max(lastIndexWin, lastIndexUnix));
			File f = new File(path);
			if (f.isDirectory()) {
				log.info(" a diretoria existe " + f.getAbsolutePath());
			} else {
				log.info(" a diretoria não existe ");
				// When the folder cannot be created, the SecurityException propagates out of
				// afterStart instead of it returning true.
				if (!f.mkdirs()) {
					log.info(" a diretoria não foi criada ");
					throw new SecurityException("a diretoria não foi criada");
				} else {
					log.info(" a diretoria foi criada " + f.getAbsolutePath());

				}
			}
		} else {
			log.info("workspace não definido");
		}
		return true;
	}

	@Override
	public String beforeStop() throws Exception {
		return "OK";
	}

	@Override
	public StampPaperStreamExecutionContext buildContext(String[] args) {
		return StampPaperStreamExecutionContext.build(args);
	}

	@Override
	public AnoAppletExecutor buildExecutor() {
		return new StampPaperStream();
	}

}

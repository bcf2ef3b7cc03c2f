/*
 * Reads the Portuguese citizen card through the pteid library and puts the card data and a JPEG
 * copy of its photo into the execution context. The library must load before card data is read.
 * Every failure, including any thrown exception, sets the response to "error" instead of
 * propagating.
 */
package pt.ano.anoprocess.operations.impl;

import java.io.File;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pt.ano.anoprocess.core.citizencard.CitizenCardExecutionContext;
import pt.ano.anoprocess.core.citizencard.CitizenCardPortuguese;
import pt.ano.anoprocess.operations.AnoAppletExecutor;

import pteidlib.PteidException;

public class CitizenCard implements AnoAppletExecutor<CitizenCardExecutionContext> {

    protected final Log log = LogFactory.getLog(this.getClass());

    public CitizenCard() {
    }

    @Override
    public void execute(CitizenCardExecutionContext executionContext) {

        log.info("Iniciou a execução do citizenCardReader.");
        try {
            CitizenCardPortuguese cc = new CitizenCardPortuguese();
            // The static library load is checked first; if it fails, no card data is read.
            boolean loadSucces = CitizenCardPortuguese.loadPteidLib();
            if (loadSucces) {
                boolean success = cc.loadData();
                if (success == true) {

                    // The first name is the temp-file prefix, and File.createTempFile throws for a
                    // prefix shorter than three characters or a null one; the generic catch below
                    // turns that into an error response.
                    File citizenPhoto = File.createTempFile(cc.getFirstname(), ".jpg");
                    ImageIO.write(cc.loadPhoto(), "jpg", citizenPhoto);
                    // No response value is set on success; only data and photo are filled.
                    executionContext.setData(cc);
                    executionContext.setPhoto(citizenPhoto);
                } else {
                    // error loading data in pteidcard
                    executionContext.setResponse("error");
                }
            } else {
                executionContext.setResponse("error");
            }

        } catch (PteidException ex) {
            executionContext.setResponse("error");
            ex.printStackTrace();
        } catch (Exception ex) {
            executionContext.setResponse("error");
            ex.printStackTrace();
        }
    }

}

/*
 * Signs every file in a JSON list of FileData objects with one shared stamp, parsed from a single
 * "%"-separated string, then returns the file list through the context. The stamp also stores x
 * and y as fractions of the page size. File paths are extracted just before one signPDF call, and
 * hasSigned reflects the outcome. A JSON parse failure is logged and returns with hasSigned unset.
 */
package pt.ano.anoprocess.operations.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.signaturegsp.FileData;
import pt.ano.anoprocess.core.signaturegsp.SignatureContextGsp;
import pt.ano.anoprocess.gui.I18n;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.dss.ANODss;
import pt.ano.dss.AnoStamp;

public class SignatureGsp implements AnoAppletExecutor<SignatureContextGsp> {

    protected final Logger log = Logger.getLogger(this.getClass());

    @Override
    public void execute(SignatureContextGsp context) {

        final String certificate = context.getCertificate();
        final String filesJson = context.getFilesPath();
        final String signPath = context.getSignPath();
        final String sigValues = context.getSigValues();

        // This is an exact, case-sensitive match: only "true" enables it, while null or "TRUE"
        // give false.
        final Boolean canUseGovPT = "true".equals(context.getCanUseGovPT());

        // parse the JSON
        List<FileData> files;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            files = objectMapper.readValue(filesJson, new TypeReference<List<FileData>>(){});

        } catch (IOException ex) {
            this.log.error("Erro a fazer parse do JSON!", ex);
            return;
        }

        final String signaturePath = context.getSignaturePath();

        // create the stamp
        float x,y;
            // One string, not a list, so the single stamp built here applies to all files. Its
            // fields are x, y, page width, page height, stamp width, stamp height, page number and
            // visibility. A null or short string throws before signing starts.
            String[] signatureValues = sigValues.split("%");

            x = Float.parseFloat(signatureValues[0]);
            y = Float.parseFloat(signatureValues[1]);
            float pageWidth = Float.parseFloat(signatureValues[2]);
            float pageHeight = Float.parseFloat(signatureValues[3]);
            float width = Float.parseFloat(signatureValues[4]);
            float height = Float.parseFloat(signatureValues[5]);
            int page = Integer.parseInt(signatureValues[6]);
            boolean signatureVisible = "true".equals(signatureValues[7].toLowerCase());
            
            System.out.println(" x = " + x);
            System.out.println(" y = " + y);
            System.out.println(" page_width = " + pageWidth);
            System.out.println(" page_height = " + pageHeight);
            System.out.println(" width = " + width);
            System.out.println(" height = " + height);
            System.out.println(" page = " + page);
            System.err.println(" signatureVisible = " + signatureVisible);

            float posX = 0;
            // x=100 on a 595-point-wide page gives about 0.168; a zero width falls back to 0.1
            // instead of dividing by zero.
            if (pageWidth == 0)
                posX = 0.1f;
            else    
                posX =  x / pageWidth;
            
            float posY = 0;
            if (pageHeight == 0)
                posY = 0.1f;
            else
                posY =  y / pageHeight;
            
            System.out.println( " > posX = x / page_width " + posX + " = " + x + " / " + pageWidth);
            System.out.println( " > posY = y / page_height " + posY + " = " + y + " / " + pageHeight);

            // Reason, type and area are all empty strings for this stamp.
            AnoStamp stamp = new AnoStamp(x, y, page, width, height, "", "", "", signaturePath, signatureVisible);
            stamp.setxPercentage(posX); 
            stamp.setyPercentage(posY); 

        // time to sign
        try {
            // Paths are built inside the try, so a FileData with a null file ends as a signing
            // failure with hasSigned false.
            List<String> paths= files.stream().map(FileData::getFile).map(File::getPath).collect(Collectors.toList());
            ANODss anoDss = new ANODss();

            Util.obtainFocus();

            anoDss.signPDF(paths, signPath, certificate, stamp, canUseGovPT);

        } catch (Exception | NoClassDefFoundError e) {
            // NoClassDefFoundError is caught too; with canUseGovPT on, the user also sees the I18n
            // error dialog.
            if (canUseGovPT && e instanceof NoClassDefFoundError){
                Util.showErrorMessageWithStackTrace(I18n.t("error.sign.pteidlibj.notConfigured"), e);
            }
            this.log.error("FALHOU A ASSINAR", e);
            context.setHasSigned(false);
            return;
        }

        context.setHasSigned(true);
        context.setFiles(files);

        Util.obtainFocus();
    }
}

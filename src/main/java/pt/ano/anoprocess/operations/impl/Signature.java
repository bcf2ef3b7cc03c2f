/*
 * Signs a list of PDF files through ANODss, with one visible or invisible stamp per file. execute
 * reads JSON arrays of file paths and encoded stamp strings from the context and turns each stamp
 * string into an AnoStamp. It pairs stamps with files by index and signs all pairs in a single
 * signPDF call. hasSigned is set from the outcome, but it is left untouched when JSON parsing
 * fails.
 */
package pt.ano.anoprocess.operations.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.signature.SignatureContext;
import pt.ano.anoprocess.gui.I18n;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.dss.ANODss;
import pt.ano.dss.AnoStamp;
import pt.ano.dss.util.Tuple;

public class Signature
        implements AnoAppletExecutor<SignatureContext> {

    protected final Logger log = Logger.getLogger(this.getClass());

    @Override
    public void execute(SignatureContext context) {
        final String certificate = context.getCertificate();
        final String filesPathJson = context.getFilesPath();
        final String signPath = context.getSignPath();
        final String sigValuesJson = context.getSigValues();
        final String area = context.getArea();
        final String reason = context.getReason();
        final String type = context.getType();
        final String extra = context.getExtra();
        final String useAuthGov = context.getUseAuthGov();

        // parse the JSON
        List<String> filesPath = new ArrayList<>();
        List<String> sigValues = new ArrayList<>();

        final ObjectMapper objectMapper = new ObjectMapper();

        
        try {
            // The raw List.class binding yields whatever element types the JSON holds; the loops
            // below assume strings.
            filesPath = objectMapper.readValue(filesPathJson, List.class);
            sigValues = objectMapper.readValue(sigValuesJson, List.class);
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(pt.ano.anoprocess.operations.impl.Signature.class.getName()).log(Level.SEVERE, null, ex);
            // A parse failure is logged through java.util.logging and returns without setting any
            // flag or throwing.
            return;
        }

        final String signaturePath = context.getSignaturePath();

        // create the AnoStamps
        List<AnoStamp> anoStamps = new LinkedList<>();
        for (String signValue : sigValues) {
            // Fields in order: x, y, page width, page height, stamp width, stamp height, page
            // number and visibility. Fewer than eight fields, or a malformed number, throws
            // outside any catch.
            String[] signatureValues = signValue.split("%");

            float x = Float.parseFloat(signatureValues[0]);
            float y = Float.parseFloat(signatureValues[1]);
            float pageWidth = Float.parseFloat(signatureValues[2]);
            float pageHeight = Float.parseFloat(signatureValues[3]);
            float width = Float.parseFloat(signatureValues[4]);
            float height = Float.parseFloat(signatureValues[5]);
            int page = Integer.parseInt(signatureValues[6]);
            // The stamp is visible only for "true" in any letter case.
            boolean signatureVisible = "true".equals(signatureValues[7].toLowerCase());
            
            
            
            System.out.println(" > x = " + x);
            System.out.println(" > y = " + y);
            System.out.println(" > page = " + page);
            System.out.println(" > width = " + width);
            System.out.println(" > height = " + height);
            System.out.println(" > reason = " + reason);
            System.out.println(" > type = " + type);
            System.out.println(" > area = " + area);
            System.err.println(" > signaturePath = " + signaturePath);
            System.err.println(" > signatureVisible = " + signatureVisible);
            System.out.println(" > page_width = " + pageWidth);
            System.out.println(" > page_height = " + pageHeight);
            
            AnoStamp stamp = new AnoStamp(x, y, page, width, height, reason, type, area, signaturePath, signatureVisible,pageWidth,pageHeight);
            // This fraction locates the stamp's top edge: y=200, height=50, pageHeight=842 gives
            // 250/842 ≈ 0.297. A page height of 0 gives Infinity.
            stamp.setyPercentage((y+height)/pageHeight);
            if (extra != null) 
                stamp.setLine1(extra); 
                
            anoStamps.add(stamp);
        }

        List<Tuple<String, AnoStamp>> filesToSign = new ArrayList<>();

        // asociate the files with the AnoStamps
        for (int i = 0; i < anoStamps.size(); i++) {
            filesToSign.add(new Tuple<String, AnoStamp>(filesPath.get(i), anoStamps.get(i)));
        }
        
        // Null, or anything other than "true" in any case, gives false.
        boolean useAuthGovBoolean = useAuthGov != null && "true".equals(useAuthGov.toLowerCase());
        

        // time to sign
        try {
            ANODss anoDss = new ANODss();


            Util.obtainFocus();

            anoDss.signPDF(filesToSign, signPath, certificate, useAuthGovBoolean);


        } catch (Exception | NoClassDefFoundError e) {
            // NoClassDefFoundError is caught with exceptions, so a class that fails to load during
            // signing ends with hasSigned false instead of propagating. With useAuthGov on, the
            // user also sees the I18n error with its stack trace.
            if (useAuthGovBoolean && e instanceof NoClassDefFoundError) {
                Util.showErrorMessageWithStackTrace(I18n.t("error.sign.pteidlibj.notConfigured"), e);
            }
            log.error("FALHOU A ASSINAR", e);
            context.setHasSigned(false);
            return;
        }

        context.setHasSigned(true);

        Util.obtainFocus();

    }

}

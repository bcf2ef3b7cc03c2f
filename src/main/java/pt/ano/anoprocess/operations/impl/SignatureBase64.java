/*
 * Signs PDF files described by a JSON list of FileToSignBase64 objects, one stamp per file, and
 * returns the updated objects through the context. Each "%"-separated stamp string becomes an
 * AnoStamp, which also stores x and y as fractions of the page size. Stamps are attached to the
 * file objects and paired with their paths by index for one signPDF call. hasSigned and the files
 * are set only after that call; a parse failure returns before either is set.
 */
package pt.ano.anoprocess.operations.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.signaturebase64.FileToSignBase64;
import pt.ano.anoprocess.core.signaturebase64.SignatureContextBase64;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.dss.ANODss;
import pt.ano.dss.AnoStamp;
import pt.ano.dss.util.Tuple;

public class SignatureBase64
        implements AnoAppletExecutor<SignatureContextBase64> {

    protected final Logger log = Logger.getLogger(this.getClass());

    @Override
    public void execute(SignatureContextBase64 context) {
        final String certificate = context.getCertificate();
        final String filesJson = context.getFilesPath();
        final String signPath = context.getSignPath();
        final String sigValuesJson = context.getSigValues();
        final String reason = context.getReason();
        final String type = context.getType();

        // parse the JSON
        List<FileToSignBase64> files = new ArrayList<>();
        List<String> sigValues = new ArrayList<>();

        final ObjectMapper objectMapper = new ObjectMapper();

        
        try {
            // TypeReference keeps the generic element type, so Jackson builds FileToSignBase64
            // objects rather than maps.
            files = objectMapper.readValue(filesJson, new TypeReference<List<FileToSignBase64>>(){});
            sigValues = objectMapper.readValue(sigValuesJson, List.class);
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(SignatureBase64.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        final String signaturePath = context.getSignaturePath();

        // create the AnoStamps
        List<AnoStamp> anoStamps = new LinkedList<>();
        float x,y;
        for (String signValue : sigValues) {
            // Fields in order: x, y, page width, page height, stamp width, stamp height, page
            // number and visibility flag. Missing fields or bad numbers throw out of execute.
            String[] signatureValues = signValue.split("%");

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
            // Fraction of page width: x=100 with pageWidth=595 gives about 0.168. A zero width
            // falls back to 0.1 instead of dividing by zero.
            if (pageWidth == 0)
                posX = 0.1f;
            else    
                posX =  x / pageWidth;
            
            float posY = 0;
            // Fraction of page height: y=421 on 842 gives 0.5; a zero height also falls back to
            // 0.1.
            if (pageHeight == 0)
                posY = 0.1f;
            else
                posY =  y / pageHeight;
            
            System.out.println( " > posX = x / page_width " + posX + " = " + x + " / " + pageWidth);
            System.out.println( " > posY = y / page_height " + posY + " = " + y + " / " + pageHeight);

            // Every stamp gets an empty area, and its reason and type come from the context.
            AnoStamp stamp = new AnoStamp(x, y, page, width, height, reason, type, "", signaturePath, signatureVisible);
            stamp.setxPercentage(posX); 
            stamp.setyPercentage(posY); 

            anoStamps.add(stamp);
        }

        List<Tuple<String, AnoStamp>> filesToSign = new ArrayList<>();
        // asociate the files with the AnoStamps

        
        for (int i = 0; i < anoStamps.size(); i++) {
            // The loop runs over the stamps, so files needs at least as many entries as sigValues;
            // extra files get no stamp.
            AnoStamp stamp = anoStamps.get(i);
            FileToSignBase64 file = files.get(i);
            
            // The stamp is also kept on the file object, so the files returned through the context
            // carry the stamp each one was signed with.
            file.setStamp(stamp);
            
            filesToSign.add(new Tuple<String, AnoStamp>(file.getPath(), stamp));
                
            System.out.println(" >>> file.getPath() " + file.getPath());
        }
        
        System.out.println(" >>> " + signPath);
        

        // time to sign
        try {
            ANODss anoDss = new ANODss();

            Util.obtainFocus();

            anoDss.signPDF(filesToSign, signPath, certificate);

        } catch (Exception e) {
            // Only Exception is caught here, so errors such as NoClassDefFoundError propagate. On
            // failure the stack trace goes to standard error and hasSigned is set false, without
            // returning files.
            System.err.println("FALHOU A ASSINAR");
            e.printStackTrace();
            context.setHasSigned(false);
            return;
        }

        context.setHasSigned(true);
        context.setFiles(files);

        Util.obtainFocus();
    }

}

/*
 * Signs PDFs with a citizen card through the Autenticação.gov SDK at PAdES LTV level. The
 * single-file and list overloads pair every path with one stamp and feed the pair-list overload.
 * That overload reads the card once, groups the pairs with AnoStamp.groupByBatch and makes one
 * SignPDF call per group. Files of a group count as already signed only after their call returns,
 * so an SDK failure is wrapped in a GovSignException naming the failing batch and the files signed
 * before it. The card reader is released in the finally block.
 */
package pt.ano.dss.autenticacaogov;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.ano.dss.AnoStamp;
import pt.ano.dss.PDFSigner;
import pt.ano.dss.SignatureInfo;
import pt.ano.dss.os.OSHandler;
import pt.ano.dss.util.Tuple;
import pt.gov.cartaodecidadao.PTEID_EIDCard;
import pt.gov.cartaodecidadao.PTEID_Exception;
import pt.gov.cartaodecidadao.PTEID_PDFSignature;
import pt.gov.cartaodecidadao.PTEID_SignatureLevel;
import pt.gov.cartaodecidadao.pteidlibJava_WrapperConstants;

public class GovSignPDF implements PDFSigner {
    private static final Logger LOG = LoggerFactory.getLogger(GovSignPDF.class);

    static {
        // The native library is loaded when the class is initialised, before any SDK call; a link
        // failure ends the JVM with status 1.
        try {
            new OSHandler().loadPTEIDLib();
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Native code library failed to load. \n" + e);
            System.exit(1);
        }
    }

    SignatureInfo signatureInfo;

    public GovSignPDF(SignatureInfo signatureInfo) {
        this.signatureInfo = signatureInfo;
    }

    @Override
    public void sign(String docPath, String folderPath, SignatureInfo signatureInfo, AnoStamp anoStamp) throws NoSuchAlgorithmException, IOException, PTEID_Exception {
        sign(Arrays.asList(docPath), folderPath, signatureInfo, anoStamp);
    }

    @Override
    public void sign(List<String> docPaths, String folderPath, SignatureInfo signatureInfo, AnoStamp anoStamp) throws NoSuchAlgorithmException, IOException, PTEID_Exception {
        List<Tuple<String, AnoStamp>> pairList = new ArrayList<>();
        for (String docPath : docPaths) {
            pairList.add(new Tuple<>(docPath, anoStamp));
        }
        sign(pairList, folderPath, signatureInfo);
    }

    @Override
    public void sign(List<Tuple<String, AnoStamp>> pairList, String folderPath, SignatureInfo signatureInfo) throws IOException, NoSuchAlgorithmException, PTEID_Exception {
        // An empty list returns before any reader is created or card is read.
        if (pairList.isEmpty())
            return;

        GovCardReader cardReader = new GovCardReader();
        List<String> jaAssinados = new ArrayList<>();
        long t0total = System.nanoTime();
        try {
            // Agrupa por perfil de carimbo para fazer uma chamada SignPDF por grupo,
            // passando todos os ficheiros desse grupo a assinar na mesma posição.
            long t0 = System.nanoTime();
            PTEID_EIDCard govCard;
            try {
                govCard = cardReader.findCard(signatureInfo.getDssID());
            } catch (PTEID_Exception ex) {
                // A card-read failure is wrapped with no file lists, because no batch has started
                // yet.
                throw GovSignException.from(ex, "ler o cartão", null, null);
            }
            LOG.info("[ano-dss] GovSignPDF: SDK iniciado e cartão lido em {} ms", elapsedMs(t0));

            for (List<Tuple<String, AnoStamp>> grupo : AnoStamp.groupByBatch(pairList).values()) {
                List<String> docPaths = new ArrayList<>();
                for (Tuple<String, AnoStamp> pair : grupo) {
                    docPaths.add(pair.getFirst());
                }
                // The whole group is signed with the stamp of its first pair.
                AnoStamp anoStamp = grupo.get(0).getSecond();

                t0 = System.nanoTime();
                try {
                    signBatch(govCard, docPaths, anoStamp, folderPath);
                } catch (PTEID_Exception ex) {
                    throw GovSignException.from(ex, "assinar (" + describe(anoStamp) + ")", docPaths, jaAssinados);
                }
                LOG.info("[ano-dss] GovSignPDF: batch de {} ficheiro(s) ({}) assinado em {} ms",
                        docPaths.size(), describe(anoStamp), elapsedMs(t0));
                // Reached only when signBatch returns, which includes the case where it turned a
                // timestamp/LTV error into a warning.
                jaAssinados.addAll(docPaths);
            }
            LOG.info("[ano-dss] GovSignPDF: {} ficheiro(s) assinados em {} ms", pairList.size(), elapsedMs(t0total));
        } catch (Exception e) {
            // The stack trace goes to standard error and the same exception is rethrown, so
            // callers still get the wrapped SDK error or any other failure.
            System.err.println("ERROOO");
            e.printStackTrace();
            throw e;
        } finally {
            cardReader.release();
        }

    }

    /** Uma assinatura PAdES LTV por ficheiro do batch, todas com o mesmo perfil de carimbo. */
    private void signBatch(PTEID_EIDCard card, List<String> docPaths, AnoStamp anoStamp, String folderPath) throws PTEID_Exception {
        // Every path is queued on one signature object, each with the stamp's last-page flag, so a
        // single SignPDF call signs the whole list.
        PTEID_PDFSignature govSignature = new PTEID_PDFSignature();
        for (String docPath : docPaths) {
            govSignature.addToBatchSigning(docPath, anoStamp.isLastPage());
        }

        // A stamp page of 0 or below is sent as page 1, e.g. 0 or -3 both become 1.
        String location = anoStamp.getLocation();
        String reason = anoStamp.getReason();
        // Garante que a página nunca é inferior a 1.
        int page = Math.max(1, anoStamp.getPage());
        double pos_x = anoStamp.getxPercentage();
        double pos_y = anoStamp.getyPercentage();
        // Percentagens negativas sinalizam "carimbo invisível".
        if (!anoStamp.isVisible()) {
            // Invisible stamps never get a custom seal size; visible ones get one only when width
            // and height are both non-zero, e.g. 120×0 keeps the SDK's default size.
            pos_x = -1;
            pos_y = -1;
        } else if (anoStamp.getWidth() != 0 && anoStamp.getHeight() != 0) {
            // Tamanho de carimbo personalizado em vez dos defaults do SDK.
            govSignature.setCustomSealSize((long) anoStamp.getWidth(), (long) anoStamp.getHeight());
        }

        // Every batch is requested at LTV level, which is why timestamp and LTV errors are handled
        // apart below.
        govSignature.setSignatureLevel(PTEID_SignatureLevel.PTEID_LEVEL_LTV);

        try {
            card.SignPDF(govSignature, page, pos_x, pos_y, location, reason, folderPath);
        } catch (PTEID_Exception ex) {
            // Erros de timestamp/LTV apenas geram um aviso; os restantes são propagados.
            if (isTimestampOrLtvError(ex)) {
                // The method then returns normally, so the caller counts these files as signed.
                System.err.println("AVISO: documentos assinados sem timestamp/LTV (erro " + ex.GetError() + "): " + docPaths);
            } else {
                System.err.println("ERRO AO ASSINAR DOCUMENTO");
                throw ex;
            }
        }
    }

    /**
     * Integer division truncates: 2_999_999 ns gives 2 ms.
     */
    private static long elapsedMs(long t0) {
        return (System.nanoTime() - t0) / 1_000_000;
    }

    /**
     * Builds the stamp summary used in logs and error messages, e.g. a visible stamp on page 0 at
     * 0.1 and 0.25 of size 120×50 gives "página 1, x=0.100, y=0.250, carimbo 120x50".
     */
    private static String describe(AnoStamp anoStamp) {
        if (!anoStamp.isVisible())
            return "carimbo invisível";
        String s = anoStamp.isLastPage() ? "última página" : ("página " + Math.max(1, anoStamp.getPage()));
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale; the long
        // casts give %d an integral value.
        s += String.format(Locale.ROOT, ", x=%.3f, y=%.3f, carimbo %dx%d",
                anoStamp.getxPercentage(), anoStamp.getyPercentage(),
                (long) anoStamp.getWidth(), (long) anoStamp.getHeight());
        return s;
    }

    /**
     * Only these two SDK codes are downgraded to warnings by signBatch.
     */
    private static boolean isTimestampOrLtvError(PTEID_Exception ex) {
        int code = ex.GetError();
        return code == pteidlibJava_WrapperConstants.EIDMW_TIMESTAMP_ERROR
                || code == pteidlibJava_WrapperConstants.EIDMW_LTV_ERROR;
    }

}

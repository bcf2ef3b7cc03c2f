/*
 * Signs PDFs in software with the DSS library at PAdES baseline-B level, using the token
 * connection and private key carried by the SignatureInfo argument. The single-file and list
 * overloads pair each path with one stamp and feed the pair-list overload. For each file in order,
 * that overload resolves the page, reuses or builds the signature parameters and computes the data
 * to sign. It then signs that data on the token, embeds the value and saves the copy under
 * signedName in the output folder. All per-file work runs under a lock shared by every instance,
 * and a failure on one file stops the loop with earlier copies already saved.
 */
package pt.ano.dss.esig;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignerTextHorizontalAlignment;
import eu.europa.esig.dss.enumerations.SignerTextPosition;
import eu.europa.esig.dss.enumerations.SignerTextVerticalAlignment;
import eu.europa.esig.dss.enumerations.TextWrapping;
import eu.europa.esig.dss.enumerations.VisualSignatureAlignmentHorizontal;
import eu.europa.esig.dss.enumerations.VisualSignatureAlignmentVertical;
import eu.europa.esig.dss.enumerations.VisualSignatureRotation;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.MimeType;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.pades.DSSFileFont;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.SignatureFieldParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxDocumentReader;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxNativeObjectFactory;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.ano.dss.AnoStamp;
import pt.ano.dss.PDFSigner;
import pt.ano.dss.SignatureInfo;
import pt.ano.dss.os.windows.WindowsNativeSignatureToken;
import pt.ano.dss.util.Tuple;

public class ESignPDF implements PDFSigner {
    private static final Logger LOG = LoggerFactory.getLogger(ESignPDF.class);

    /**
     * Static, so it serializes signing across all ESignPDF instances, not just within one object.
     */
    static final Object lock = new Object();
    SignatureInfo signatureInfo;
    public int threadDone;

    public ESignPDF(SignatureInfo signatureInfo) {
        this.signatureInfo = signatureInfo;
    }

    @Override
    public void sign(String docPath, String folderPath, SignatureInfo signatureInfo, AnoStamp anoStamp) throws IOException {
        sign(new ArrayList<>(Arrays.asList(docPath)), folderPath, signatureInfo, anoStamp);
    }

    @Override
    public void sign(List<String> docPaths, String folderPath, SignatureInfo signatureInfo, AnoStamp anoStamp) throws IOException {
        List<Tuple<String, AnoStamp>> pairList = new ArrayList<>();
        for (String docPath : docPaths) {
            pairList.add(new Tuple<>(docPath, anoStamp));
        }
        sign(pairList, folderPath, signatureInfo);
    }

    @Override
    public void sign(List<Tuple<String, AnoStamp>> pairList, String folderPath, SignatureInfo signatureInfo) throws IOException {
        SignatureTokenConnection signingToken = signatureInfo.getSignatureTokenConnection();
        DSSPrivateKeyEntry privateKey = signatureInfo.getPrivateKey();
        // Checked before any file is opened, so a missing key or token fails the whole call up
        // front.
        if (privateKey == null || signingToken == null) {
            throw new IllegalStateException("Não foi encontrada a chave privada do certificado "
                    + signatureInfo.getDssID()
                    + " no sistema. Verifique se o cartão/token está ligado, se o leitor está a funcionar e se o certificado está acessível nesta sessão do Windows.");
        }

        System.out.println(" signatureInfo " + signatureInfo);
        System.out.println(" privateKey " + privateKey);
        System.out.println(" privateKey.getCertificate() " + privateKey.getCertificate());

        long t0total = System.nanoTime();
        long t0etapa;

        // Serviço criado uma vez por lote e reutilizado para todos os ficheiros.
        CommonCertificateVerifier certificateVerifier = new CommonCertificateVerifier();
        PAdESService service = new PAdESService(certificateVerifier);
        service.setPdfObjFactory(new PdfBoxNativeObjectFactory());

        // Os parâmetros PAdES são construídos uma única vez por perfil (carimbo, página),
        // em vez de uma por ficheiro.
        Map<Tuple<AnoStamp, Integer>, PAdESSignatureParameters> paramByStampPage = new HashMap<>();

        // Built once for the whole list. The trailing separator is added on the first file and
        // kept for the rest.
        StringBuilder folderPathSb = new StringBuilder(folderPath);
        for (Tuple<String, AnoStamp> pair : pairList) {
            String docPath = pair.getFirst();
            AnoStamp anoStamp = pair.getSecond();
            System.out.println("ASSINATURA EM : " + docPath);
            synchronized (lock) {
                // getKeys() só é chamado quando o token não é o nativo do Windows.
                t0etapa = System.nanoTime();
                if (!(signingToken instanceof WindowsNativeSignatureToken)) {
                    signingToken.getKeys();
                }
                long getKeysMs = elapsedMs(t0etapa);

                DSSDocument toSignDocument = new FileDocument(docPath);
                PAdESSignatureParameters parameters;
                // For a last-page stamp the PDF is opened once more just to count its pages, e.g.
                // a 7-page file gives page 7.
                t0etapa = System.nanoTime();
                // Resolve o número real da última página para o usar na chave do perfil.
                int page = anoStamp.isLastPage() ? getNumberOfPages(toSignDocument) : anoStamp.getPage();
                // Stamp and resolved page together form the key, so two files using the same
                // last-page stamp with 3 and 5 pages get separate entries, while files resolving
                // to the same page share one; lookups rely on Tuple and AnoStamp equality.
                Tuple<AnoStamp, Integer> perfil = new Tuple<>(anoStamp, page);
                parameters = paramByStampPage.get(perfil);
                // Because cached parameters are reused, the label's "Data:" line shows the time at
                // which this profile's parameters were first built.
                if (parameters == null) {
                    parameters = buildParameters(anoStamp, page, privateKey);
                    paramByStampPage.put(perfil, parameters);
                }
                long prepararMs = elapsedMs(t0etapa);
                // Get the SignedInfo segment that need to be signed.
                t0etapa = System.nanoTime();
                // The bytes to sign are derived from both the document and the parameters; the
                // same parameters object must then reach signDocument so the embedded signature
                // matches.
                ToBeSigned dataToSign = service.getDataToSign(toSignDocument, parameters);
                long getDataToSignMs = elapsedMs(t0etapa);
                // This function obtains the signature value for signed information using the
                // private key and specified algorithm
                t0etapa = System.nanoTime();
                // Timed as sign(PIN) in the log; the digest is read back from the parameters, so
                // it cannot differ from the one getDataToSign used.
                SignatureValue signatureValue = signingToken.sign(dataToSign, parameters.getDigestAlgorithm(), privateKey);
                long signMs = elapsedMs(t0etapa);
                // Assina o documento com o valor de assinatura obtido no passo anterior.
                t0etapa = System.nanoTime();
                // The source file is not overwritten, because the result is saved below under a
                // different name.
                DSSDocument signedDocument = service.signDocument(toSignDocument, parameters, signatureValue);
                long signDocumentMs = elapsedMs(t0etapa);
                t0etapa = System.nanoTime();
                try {
                    // For example, folder "/out" and file "report.pdf" save to
                    // "/out/report_signed.pdf" ("C:\out\report_signed.pdf" on Windows).
                    if (!folderPathSb.toString().endsWith(File.separator))
                        folderPathSb.append(File.separator);
                    // Sets the file name for the signed document.
                    String finalDirectoryPath = folderPathSb + signedName(toSignDocument.getName());
                    System.out.println("Final Path: " + finalDirectoryPath);
                    // Finally the required signed document is saved.
                    signedDocument.save(finalDirectoryPath);
                } catch (IOException iox) {
                    // The error is reported and rethrown, ending the loop; files saved before this
                    // one stay on disk.
                    System.err.println("ERRO AO SALVAR PDF ASSINADO!");
                    throw iox;
                }
                long saveMs = elapsedMs(t0etapa);
                // One log line per file breaks the time down by step.
                LOG.info("[ano-dss] {}: getKeys={} ms, preparar={} ms, getDataToSign={} ms, sign(PIN)={} ms, signDocument={} ms, gravar={} ms",
                        toSignDocument.getName(), getKeysMs, prepararMs, getDataToSignMs, signMs, signDocumentMs, saveMs);
            }
        }
        LOG.info("[ano-dss] ESignPDF: {} ficheiro(s) assinados em {} ms", pairList.size(), elapsedMs(t0total));
    }

    /** Parâmetros PAdES de um perfil de carimbo. */
    private PAdESSignatureParameters buildParameters(AnoStamp anoStamp, int page, DSSPrivateKeyEntry privateKey) {
        // Builds the parameters for one stamp profile: baseline-B level, SHA-256, the key's
        // certificate and chain, and, for a visible stamp only, the field geometry, an optional
        // logo and the text label.
        PAdESSignatureParameters parameters = new PAdESSignatureParameters();

        // We choose the level of the signature (-B, -T, -LT, -LTA).
        parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);

        // We set the digest algorithm to use with the signature algorithm. You must use the
        // same parameter when you invoke the method sign on the token.
        parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);

        parameters.setSigningCertificate(privateKey.getCertificate());
        parameters.setCertificateChain(privateKey.getCertificateChain());

        parameters.setContentSize(10450);

        SignatureImageParameters imageParameters = new SignatureImageParameters();
        // Image parameters are attached to the signature parameters only in this branch, so an
        // invisible stamp yields a signature with no visual field.
        if (anoStamp.isVisible()) {
            int textSize = 5;
            float height_increase = 0;
            float width_increase = 0;

            SignatureFieldParameters fieldParameters = new SignatureFieldParameters();
            imageParameters.setFieldParameters(fieldParameters);
            // Origin, size and page come straight from the stamp, except that the page is the
            // resolved one, e.g. the real page count for a last-page stamp.
            fieldParameters.setOriginX(anoStamp.getX());
            fieldParameters.setOriginY(anoStamp.getY());
            fieldParameters.setWidth(anoStamp.getWidth());
            fieldParameters.setHeight(anoStamp.getHeight());
            fieldParameters.setPage(page);
            parameters.setImageParameters(imageParameters);

            //Optional -> User Image
            if (anoStamp.getStampPath() != null) {
                DSSDocument logo = new FileDocument(anoStamp.getStampPath());
                logo.setMimeType(MimeType.PNG);
                imageParameters.setImage(logo);
                imageParameters.setAlignmentHorizontal(VisualSignatureAlignmentHorizontal.LEFT);
                imageParameters.setAlignmentVertical(VisualSignatureAlignmentVertical.TOP);
            }

            //Mandatory -> User Text
            int maxCharPerLineName = 40;
            String signature = "Assinado digitalmente por: " + getPrivateKeyName(privateKey);
            // WordUtils.wrap breaks lines with System.lineSeparator by default, which is why the
            // line count below searches for that separator.
            signature = WordUtils.wrap(signature, maxCharPerLineName);
            int count = StringUtils.countMatches(signature, System.lineSeparator());
            int lines = count + 1;

            // Nomes longos são truncados às três primeiras linhas.
            if (lines >= 5) {
                String[] splits = StringUtils.split(signature, System.lineSeparator());
                signature = StringUtils.joinWith(" ", splits[0], splits[1], splits[2], "...");
                signature = WordUtils.wrap(signature, maxCharPerLineName);
            }

            SignatureImageTextParameters labelParameters = new SignatureImageTextParameters();
            // The label always holds the signer text and the current date in dd-MM-yyyy HH:mm:ss,
            // plus getLine1 wrapped at 40 characters when it is not null.
            if (anoStamp.getLine1() != null)
                labelParameters.setText(signature + "\nData: " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()) + (anoStamp.getLine1() != null ? ("\n" + WordUtils.wrap(anoStamp.getLine1(), maxCharPerLineName)) : ""));
            else
                labelParameters.setText(signature + "\nData: " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));

            try {
                // Loaded from the classpath (read whole, then the stream is closed). If it is
                // missing, the RuntimeException is caught and the label's existing font is set to
                // the same size 5.
                DSSFileFont font;
                try (InputStream fontStream = ESignPDF.class.getResourceAsStream("/Fonts/DejaVuSans.ttf")) {
                    if (fontStream == null) {
                        throw new RuntimeException("Font file not found!");
                    }

                    font = new DSSFileFont(fontStream);
                }
                font.setSize(textSize);
                labelParameters.setFont(font);
            } catch (RuntimeException | IOException re) {
                re.printStackTrace();
                labelParameters.getFont().setSize(textSize);
            }
            // No background colour and zero padding; the signer text sits to the right of the
            // logo, left-aligned and vertically centred.
            labelParameters.setBackgroundColor(null);
            labelParameters.setTextColor(Color.BLACK);
            labelParameters.setSignerTextHorizontalAlignment(SignerTextHorizontalAlignment.LEFT);
            labelParameters.setSignerTextVerticalAlignment(SignerTextVerticalAlignment.MIDDLE);
            labelParameters.setSignerTextPosition(SignerTextPosition.RIGHT);
            labelParameters.setPadding(0);
            labelParameters.setTextWrapping(TextWrapping.FONT_BASED);

            imageParameters.setTextParameters(labelParameters);
            // With both increases at 0, these lines set the same height and width as above.
            fieldParameters.setHeight(anoStamp.getHeight() + height_increase);
            fieldParameters.setWidth(anoStamp.getWidth() + width_increase);
            imageParameters.setRotation(VisualSignatureRotation.AUTOMATIC);
        }

        return parameters;
    }

    /**
     * The name of a document's signed copy: the extension is matched in any case ("A.PDF" gives
     * "A_signed.pdf"), so the copy never takes the source's name. Who reads the copy back uses it.
     */
    public static String signedName(String name) {
        // Only a trailing .pdf is removed, e.g. "notes.pdf.bak" gives "notes.pdf.bak_signed.pdf".
        return name.replaceFirst("(?i)\\.pdf$", "") + "_signed.pdf";
    }

    /**
     * Whole milliseconds, truncated by integer division.
     */
    private static long elapsedMs(long t0) {
        return (System.nanoTime() - t0) / 1_000_000;
    }

    /**
     * Opens the document with PDFBox through DSS and closes the reader even when counting throws.
     */
    private static int getNumberOfPages(DSSDocument documento) throws IOException {
        PdfBoxDocumentReader reader = new PdfBoxDocumentReader(documento);
        try {
            return reader.getNumberOfPages();
        } finally {
            reader.close();
        }
    }

    private String getPrivateKeyName(DSSPrivateKeyEntry privateKey) {
        try {
            // Drops the first three characters of the principal name and keeps the text up to the
            // first comma, e.g. "CN=Example Name,C=PT" gives "Example Name"; this holds only when
            // the name starts with a three-character prefix such as CN=.
            return privateKey.getCertificate().getSubject().getPrincipal().getName().substring(3).split(",")[0];
        } catch (Exception e) {
            // Any failure, e.g. a name shorter than three characters, falls back to the
            // certificate's DSS identifier.
            return privateKey.getCertificate().getDSSIdAsString();
        }
    }

    /**
     * Draws the given lines in blue 11-point Arial on a transparent PNG, writes it as
     * defaultSignature.png in the working directory and returns that path, or null if writing
     * fails.
     */
    @Deprecated()
    private String createDefaultSignature(String... text) {
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        Font font = new Font("Arial", Font.PLAIN, 11);
        g2d.setFont(font);
        FontMetrics fm = g2d.getFontMetrics();
        // A 1×1 scratch image supplies the font metrics. The width fits the longest line and the
        // height leaves room for four lines beyond the text, e.g. a 13-pixel line height and three
        // lines give 13 × 7 = 91 pixels.
        int width = fm.stringWidth(getLongestLine(text));
        int lines = text.length;
        int height = fm.getHeight() * (lines + 4);
        g2d.dispose();

        img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g2d = img.createGraphics();

        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        g2d.setFont(font);
        fm = g2d.getFontMetrics();
        g2d.setColor(Color.BLUE);
        for (int i = 1; i <= lines; i++) {
            // Baselines are spaced by the font ascent rather than the full line height, so line i
            // sits at ascent × i.
            g2d.drawString(text[i - 1], 0, fm.getAscent() * i);
        }
        g2d.dispose();
        try {
            String img_path = System.getProperty("user.dir") + "/defaultSignature.png";
            ImageIO.write(img, "png", new File(img_path));
            return img_path;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first of the longest strings, since only a strictly longer one replaces it; the
     * array needs at least one element.
     */
    private static String getLongestLine(String[] arr) {
        String max = arr[0];
        for (int i = 1; i < arr.length; i++)
            if (max.length() < arr[i].length())
                max = arr[i];
        return max;
    }

}

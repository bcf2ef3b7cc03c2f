/*
 * Signs a two-page PDF with a key from an in-memory PKCS12 store and checks the result both with
 * DSS and with PDFBox. The test builds a self-signed RSA certificate, wraps the store in a
 * software token, and passes ESignPDF one file together with a stamp. It checks that the output
 * has one valid signature, the ETSI.CAdES.detached subfilter, a widget rectangle placed from the
 * stamp's numbers, and a widget on the second page. It then checks that a source with an
 * upper-case extension is copied, not changed.
 */
package pt.ano.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.token.KeyStoreSignatureTokenConnection;
import eu.europa.esig.dss.validation.AdvancedSignature;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pt.ano.dss.esig.ESignPDF;
import pt.ano.dss.util.Tuple;

public class ESignPDFTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A self-signed certificate over a new key pair. */
    public static X509Certificate selfSigned(KeyPair keyPair, String subject) throws Exception {
        // One name serves as both issuer and subject, which makes the certificate self-signed. It
        // has serial number 1 and is valid from now for 86400000 ms, which is one day.
        X500Name name = new X500Name(subject);
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    @Test
    public void signsWithASoftwareTokenAndDrawsTheStamp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        char[] password = "pw".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty store, which must happen before setKeyEntry.
        keyStore.load(null, null);
        keyStore.setKeyEntry("ana", keyPair.getPrivate(), password,
                new X509Certificate[] { selfSigned(keyPair, "CN=Ana Teste, C=PT") });
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        // One password protects both the store and the key entry, so the token opens both with it.
        keyStore.store(p12, password);
        KeyStoreSignatureTokenConnection token = new KeyStoreSignatureTokenConnection(p12.toByteArray(), "PKCS12",
                new KeyStore.PasswordProtection(password));

        File pdf = tmp.newFile("doc.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(PDRectangle.A4));
            document.addPage(new PDPage(PDRectangle.A4));
            document.save(pdf);
        }
        File out = tmp.newFolder("out");
        SignatureInfo info = new SignatureInfo("C-1", ProviderType.ESIGN, token.getKeys().get(0), token);
        // From the asserts below: the stamp is 50 from the left and 100 from the top, on page 2
        // counted from 1, and 150 wide by 60 high.
        AnoStamp stamp = new AnoStamp(50, 100, 2, 150, 60, "Aprovado", "", "Lisboa", null, true);
        new ESignPDF(info).sign(Arrays.asList(new Tuple<>(pdf.getPath(), stamp)), out.getPath(), info);

        // The output takes the source's base name plus "_signed.pdf" and is written into the given
        // folder.
        File signed = new File(out, "doc_signed.pdf");
        SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(new FileDocument(signed));
        validator.setCertificateVerifier(new CommonCertificateVerifier());
        List<AdvancedSignature> signatures = validator.getSignatures();
        assertEquals(1, signatures.size());
        // Checks integrity against the signed bytes. The self-signed certificate is not trusted by
        // the verifier, and that does not affect this check.
        signatures.get(0).checkSignatureIntegrity();
        assertTrue(signatures.get(0).getSignatureCryptographicVerification().isSignatureValid());

        try (PDDocument document = PDDocument.load(signed)) {
            PDSignature signature = document.getSignatureDictionaries().get(0);
            assertEquals("ETSI.CAdES.detached", signature.getSubFilter());
            PDSignatureField field = document.getSignatureFields().get(0);
            PDRectangle rectangle = field.getWidgets().get(0).getRectangle();
            float top = PDRectangle.A4.getHeight() - 100;
            // PDF y runs up from the bottom. A4 is about 841.89 high, so top is about 741.89 and
            // the rectangle is [50, 681.89, 200, 741.89], with x running from 50 to 50 + 150.
            assertEquals("[50.0," + (top - 60) + ",200.0," + top + "]", rectangle.toString());
            // The stamp's page 2 is index 1 in PDFBox's page list.
            assertTrue(document.getPage(1).getAnnotations().contains(field.getWidgets().get(0)));
        }

        // an upper-case extension, signed into its own folder: a "_signed" copy beside the unchanged source
        File upper = new File(out, "ANEXO.PDF");
        FileUtils.copyFile(pdf, upper);
        // The output folder is also the source's folder, so the signed copy is written beside the
        // source.
        new ESignPDF(info).sign(Arrays.asList(new Tuple<>(upper.getPath(), stamp)), out.getPath(), info);
        assertTrue(FileUtils.contentEquals(pdf, upper));
        // The upper-case ".PDF" is replaced, giving the lower-case name ANEXO_signed.pdf.
        assertEquals(1, SignedDocumentValidator.fromDocument(new FileDocument(new File(out, "ANEXO_signed.pdf"))).getSignatures().size());
    }
}

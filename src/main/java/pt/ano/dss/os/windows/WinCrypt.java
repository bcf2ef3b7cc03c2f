/*
 * Wraps the Windows crypt32, ncrypt and advapi32 APIs through JNA and adds helpers that build and
 * read their native structures. The error helpers turn status codes into text and pick out the
 * codes for a missing card or key. newChainPara builds the input for CertGetCertificateChain, and
 * chainCertificates copies DER blobs out of the resulting chain context.
 */
package pt.ano.dss.os.windows;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Mapeamentos JNA para o repositório de certificados ({@code crypt32}) e a
 * assinatura CNG ({@code ncrypt}) no Windows.
 */
final class WinCrypt {

    private WinCrypt() {
    }

    /** prop id da informação do fornecedor da chave associada ao certificado */
    static final int CERT_KEY_PROV_INFO_PROP_ID = 2;

    /** obtém a chave em silêncio (sem pop-up do Windows) */
    static final int CRYPT_ACQUIRE_SILENT_FLAG = 0x40;
    /** prefere um handle CNG a um HCRYPTPROV */
    static final int CRYPT_ACQUIRE_PREFER_NCRYPT_KEY_FLAG = 0x00020000;

    /**
     * When CryptAcquireCertificatePrivateKey reports this key spec, the handle is a CNG key freed
     * with NCryptFreeObject; other specs give a CAPI context released with CryptReleaseContext. As
     * an int, this value equals -1.
     */
    static final int CERT_NCRYPT_KEY_SPEC = 0xFFFFFFFF; /* (DWORD)-1 */
    static final int NCRYPT_PAD_PKCS1_FLAG = 0x00000002;

    /** chave não encontrada */
    static final int NTE_BAD_KEYSET = 0x80090016;
    static final int SCARD_E_NO_SMARTCARD = 0x8010000C;
    /** cartão retirado */
    static final int SCARD_W_REMOVED_CARD = 0x80100069;

    /**
     * Descrição legível dos códigos de erro conhecidos, ou null.
     */
    static String describe(int error) {
        // Hex literals above 0x7FFFFFFF are negative ints in Java, so these cases match the signed
        // values the native calls return.
        switch (error) {
            case 0x80100001: return "SCARD_F_INTERNAL_ERROR: falha de comunicação com o cartão";
            case 0x8010000C: return "SCARD_E_NO_SMARTCARD: cartão não inserido";
            case 0x80100069: return "SCARD_W_REMOVED_CARD: cartão retirado";
            case 0x8010006B: return "SCARD_W_WRONG_CHV: PIN errado";
            case 0x8010006C: return "SCARD_W_CHV_BLOCKED: PIN bloqueado";
            case 0x8010006E: return "SCARD_W_CANCELLED_BY_USER: cancelado pelo utilizador";
            case 0x80090016: return "NTE_BAD_KEYSET: chave não encontrada (cartão/token ligado?)";
            case 0x80090022: return "NTE_SILENT_CONTEXT: a chave precisa de interação do utilizador";
            case 0x800704C7: return "ERROR_CANCELLED: cancelado pelo utilizador";
            default:         return null;
        }
    }

    /** O cartão/token não está disponível. */
    static boolean isKeyUnavailable(int error) {
        // Only these three codes count; a wrong or blocked PIN or a cancelled prompt returns
        // false.
        return error == NTE_BAD_KEYSET || error == SCARD_E_NO_SMARTCARD
                || error == SCARD_W_REMOVED_CARD;
    }

    static String error(int error) {
        String description = describe(error);
        // %08X prints the int as unsigned hex, so 0x8010006B gives "0x8010006B SCARD_W_WRONG_CHV:
        // PIN errado", while an unknown code such as 5 gives just "0x00000005".
        return String.format("0x%08X", error) + (description != null ? " " + description : "");
    }

    /** CERT_CHAIN_PARA para CertGetCertificateChain, só com o cbSize preenchido */
    static Memory newChainPara() {
        int size = Native.POINTER_SIZE == 8 ? 32 : 16; // sizeof(CERT_CHAIN_PARA)
        Memory para = new Memory(size);
        // JNA Memory is not zeroed on allocation, so without clear() the fields after cbSize would
        // hold leftover bytes.
        para.clear();
        para.setInt(0, size); // cbSize; o resto a zeros
        return para;
    }

    /**
     * Blobs DER dos certificados da primeira cadeia simples do contexto de cadeia.
     */
    static List<byte[]> chainCertificates(Pointer chainContext) {
        // The chain context must still be allocated; it can be freed once this returns, because
        // encoded() copies each certificate into a Java array.
        List<byte[]> certificates = new ArrayList<byte[]>();
        // CERT_CHAIN_CONTEXT: cbSize 4 + TrustStatus 8 -> cChain@12
        if (chainContext.getInt(12) < 1) {
            return certificates;
        }
        // rgpChain@16 -> CERT_SIMPLE_CHAIN: cbSize 4 + TrustStatus 8 -> cElement@12, rgpElement@16
        Pointer simpleChain = chainContext.getPointer(16).getPointer(0);
        // simpleChain is entry 0 of rgpChain, so only the first simple chain is read and any
        // further ones are ignored.
        int elements = simpleChain.getInt(12);
        Pointer elementArray = simpleChain.getPointer(16);
        // The elements keep the chain's order, which starts with the end certificate, so the
        // returned list does too.
        for (int i = 0; i < elements; i++) {
            // CERT_CHAIN_ELEMENT: cbSize, alinhado ao ponteiro, seguido de pCertContext
            Pointer element = elementArray.getPointer((long) i * Native.POINTER_SIZE);
            // The 4-byte cbSize is padded to pointer alignment, so pCertContext sits at offset 8
            // on 64-bit and at offset 4 on 32-bit.
            Pointer certContext = element.getPointer(Native.POINTER_SIZE);
            certificates.add(new CERT_CONTEXT(certContext).encoded());
        }
        return certificates;
    }

    /** repositório de certificados e cadeias */
    public interface Crypt32 extends StdCallLibrary {

        /**
         * The library is loaded when the interface is first initialised, so a load failure
         * surfaces as an Error at that first use rather than as an Exception.
         */
        Crypt32 INSTANCE = Native.load("crypt32", Crypt32.class, W32APIOptions.DEFAULT_OPTIONS);

        Pointer CertOpenSystemStoreW(Pointer hProv, WString szSubsystemProtocol);

        /**
         * Passing the previous context makes the call free it, so a context kept past the next
         * step must first be duplicated.
         */
        Pointer CertEnumCertificatesInStore(Pointer hCertStore, Pointer pPrevCertContext);

        Pointer CertDuplicateCertificateContext(Pointer pCertContext);

        boolean CertFreeCertificateContext(Pointer pCertContext);

        boolean CertCloseStore(Pointer hCertStore, int dwFlags);

        boolean CertGetCertificateContextProperty(Pointer pCertContext, int dwPropId,
                                                  Pointer pvData, IntByReference pcbData);

        /**
         * pfCallerFreeProvOrNCryptKey reports whether the caller owns the returned handle, and
         * pdwKeySpec shows which of NCryptFreeObject or CryptReleaseContext releases it.
         */
        boolean CryptAcquireCertificatePrivateKey(Pointer pCert, int dwFlags, Pointer pvParameters,
                                                  PointerByReference phCryptProvOrNCryptKey,
                                                  IntByReference pdwKeySpec,
                                                  IntByReference pfCallerFreeProvOrNCryptKey);

        /** constrói a cadeia de certificação do contexto */
        boolean CertGetCertificateChain(Pointer hChainEngine, Pointer pCertContext, Pointer pTime,
                                        Pointer hAdditionalStore, Pointer pChainPara, int dwFlags,
                                        Pointer pvReserved, PointerByReference ppChainContext);

        void CertFreeCertificateChain(Pointer pChainContext);
    }

    /** CERT_CONTEXT (wincrypt.h) */
    public static class CERT_CONTEXT extends Structure {

        public int dwCertEncodingType;
        public Pointer pbCertEncoded;
        public int cbCertEncoded;
        public Pointer pCertInfo;
        public Pointer hCertStore;

        /**
         * Wraps existing native memory; read() copies the native fields into these Java fields at
         * once, so later native changes are not seen.
         */
        public CERT_CONTEXT(Pointer p) {
            super(p);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            // The order must match the wincrypt.h layout, because JNA computes field offsets from
            // this list.
            return Arrays.asList(
                    "dwCertEncodingType", "pbCertEncoded", "cbCertEncoded", "pCertInfo", "hCertStore");
        }

        byte[] encoded() {
            return pbCertEncoded.getByteArray(0, cbCertEncoded);
        }
    }

    /** assinatura e libertação de chaves CNG */
    public interface NCrypt extends StdCallLibrary {

        NCrypt INSTANCE = Native.load("ncrypt", NCrypt.class, W32APIOptions.DEFAULT_OPTIONS);

        /**
         * Returns a SECURITY_STATUS, zero on success; a null pbSignature asks only for the
         * required length in pcbResult.
         */
        int NCryptSignHash(Pointer hKey, Structure pPaddingInfo, byte[] pbHashValue, int cbHashValue,
                           byte[] pbSignature, int cbSignature, IntByReference pcbResult, int dwFlags);

        int NCryptFreeObject(Pointer hObject);
    }

    /** liberta os contextos CAPI */
    public interface Advapi32 extends StdCallLibrary {

        Advapi32 INSTANCE = Native.load("advapi32", Advapi32.class, W32APIOptions.DEFAULT_OPTIONS);

        boolean CryptReleaseContext(Pointer hProv, int dwFlags);
    }

    public static class BCRYPT_PKCS1_PADDING_INFO extends Structure {

        public WString pszAlgId;

        public BCRYPT_PKCS1_PADDING_INFO(String algId) {
            this.pszAlgId = new WString(algId);
            // write() copies the string pointer into native memory now, and the field keeps the
            // WString reachable while this structure is in use.
            write();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("pszAlgId");
        }
    }
}

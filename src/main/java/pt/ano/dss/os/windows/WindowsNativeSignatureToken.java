/*
 * Exposes the certificates in the Windows personal store as DSS signing keys, and has Windows
 * compute RSA PKCS#1 signatures through NCrypt so the private key never enters the JVM. findKey
 * and getKeys wrap certificate contexts in key entries, each with a chain built by Windows or, as
 * a fallback, by walking the local stores, and record them in entries. Every sign variant narrows
 * to signDigest, which opens the CNG key on first use, caches it in openKeys, and reopens it once
 * after a retryable failure. close frees the cached key handles first and then the entries'
 * certificate contexts. The public methods that touch this shared state synchronize on the token.
 */
package pt.ano.dss.os.windows;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.enumerations.MaskGenerationFunction;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.Digest;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token ligado aos certificados guardados no store pessoal do Windows ("MY"):
 * a chave privada nao sai do Windows, que assina (RSA PKCS#1) via NCrypt.
 *
 * A chave aberta para assinar fica em cache (openKeys) ate close(); se a
 * assinatura com uma chave reutilizada falhar, a chave reabre-se.
 */
public class WindowsNativeSignatureToken implements SignatureTokenConnection {

    private static final Logger LOG = LoggerFactory.getLogger(WindowsNativeSignatureToken.class);

    /**
     * Every entry handed out by findKey or getKeys, kept so close can free its certificate
     * context; each call appends fresh entries, even for a certificate already listed.
     */
    private final List<WindowsNativeKeyEntry> entries = new ArrayList<>();

    /** Chaves abertas para assinatura, por certificado. */
    private final Map<WindowsNativeKeyEntry, KeyHandle> openKeys = new IdentityHashMap<>();

    /** Pool de certificados para construir as cadeias (stores MY, CA, ROOT e AuthRoot), carregado uma vez. */
    private List<X509Certificate> chainPool;

    /**
     * Procura um certificado do store pessoal pelo hash SHA-256 contido no DSS id
     * ("prefixo-hash"). Devolve null se nao existir, nao tiver chave privada,
     * nao for RSA ou a chave nao for CNG.
     */
    public synchronized WindowsNativeKeyEntry findKey(String dssId) {
        // Takes everything after the first '-', so "C-ABCD" gives "ABCD"; with no '-' the index is
        // -1+1=0 and the whole id is used as the hash.
        String hash = dssId.substring(dssId.indexOf('-') + 1);
        // The returned context is a duplicate owned here; it passes to the new entry only when the
        // certificate is accepted.
        Pointer certContext = findInStore("MY", hash);
        if (certContext == null) {
            LOG.info("[ano-dss] Windows nativo: certificado {} não encontrado no Windows-MY", dssId);
            return null;
        }
        // The finally block checks this flag, so every early return or exception (parse failure,
        // KeyUnavailableException) frees the context.
        boolean accepted = false;
        try {
            X509Certificate certificate = parse(new WinCrypt.CERT_CONTEXT(certContext).encoded());
            if (!hasPrivateKey(certContext)) {
                LOG.info("[ano-dss] Windows nativo: o certificado {} não tem chave privada associada", dssId);
                return null;
            }
            if (!"RSA".equals(certificate.getPublicKey().getAlgorithm())) {
                LOG.info("[ano-dss] Windows nativo: chave {} não suportada ({})", dssId,
                        certificate.getPublicKey().getAlgorithm());
                return null;
            }
            // abrir a chave e que mostra se e CNG (0x20040: preferir NCrypt, sem interface)
            KeyHandle key = acquireKey(certContext,
                    WinCrypt.CRYPT_ACQUIRE_PREFER_NCRYPT_KEY_FLAG | WinCrypt.CRYPT_ACQUIRE_SILENT_FLAG);
            // A nonzero error means CryptAcquireCertificatePrivateKey returned false; the handle
            // is then null and there is nothing to free.
            if (key.error != 0) {
                String message = "Não foi possível abrir a chave de " + dssId + " (" + WinCrypt.error(key.error) + ")";
                // Transient unavailability is reported by throwing, not by returning null, so the
                // caller can tell it apart from a key that will never work.
                if (WinCrypt.isKeyUnavailable(key.error)) {
                    // a chave existe mas nao esta disponivel agora: o chamador pode tentar outra vez
                    throw new KeyUnavailableException(message);
                }
                LOG.info("[ano-dss] Windows nativo: {}", message);
                return null;
            }
            boolean cng = key.isCng();
            // This handle only serves as a silent probe; signing later reopens the key without the
            // silent flag, so any Windows prompt appears at that point.
            key.free();
            if (!cng) {
                LOG.info("[ano-dss] Windows nativo: a chave de {} é CAPI, não CNG", dssId);
                return null;
            }
            WindowsNativeKeyEntry entry = new WindowsNativeKeyEntry(certContext,
                    new CertificateToken(certificate), buildChain(certContext, certificate));
            // Only now does the entry own certContext, and close will free it.
            entries.add(entry);
            accepted = true;
            return entry;
        } finally {
            if (!accepted) {
                WinCrypt.Crypt32.INSTANCE.CertFreeCertificateContext(certContext);
            }
        }
    }

    @Override
    public synchronized List<DSSPrivateKeyEntry> getKeys() throws DSSException {
        List<DSSPrivateKeyEntry> keys = new ArrayList<>();
        Pointer store = openStore("MY");
        try {
            Pointer certContext = null;
            // Each enumeration call releases the previous context, so a `continue` needs no
            // explicit free.
            while ((certContext = WinCrypt.Crypt32.INSTANCE.CertEnumCertificatesInStore(store, certContext)) != null) {
                // Checks the key property before parsing, so certificates without a private key
                // are never decoded.
                if (!hasPrivateKey(certContext)) {
                    continue; // certificado sem chave privada
                }
                // A malformed certificate makes parse throw, which ends the whole listing; the
                // store is still closed by finally.
                X509Certificate certificate = parse(new WinCrypt.CERT_CONTEXT(certContext).encoded());
                if (!"RSA".equals(certificate.getPublicKey().getAlgorithm())) {
                    // so chaves RSA sao suportadas
                    continue;
                }
                // o contexto da enumeracao e libertado na iteracao seguinte: cada entrada guarda uma copia propria
                Pointer keyContext = WinCrypt.Crypt32.INSTANCE.CertDuplicateCertificateContext(certContext);
                WindowsNativeKeyEntry entry = new WindowsNativeKeyEntry(keyContext,
                        new CertificateToken(certificate), buildChain(keyContext, certificate));
                entries.add(entry);
                keys.add(entry);
            }
        } finally {
            WinCrypt.Crypt32.INSTANCE.CertCloseStore(store, 0);
        }
        return keys;
    }

    /**
     * Certificados guardados no store pessoal do Windows, sem abrir as chaves
     * privadas.
     */
    public static List<CertificateToken> readCertificates() {
        List<CertificateToken> certificates = new ArrayList<>();
        // Static and independent of token state; readStore logs and skips certificates it cannot
        // parse.
        for (X509Certificate certificate : readStore("MY")) {
            certificates.add(new CertificateToken(certificate));
        }
        return certificates;
    }

    @Override
    public SignatureValue sign(ToBeSigned toBeSigned, DigestAlgorithm digestAlgorithm, DSSPrivateKeyEntry keyEntry)
            throws DSSException {
        // Hashing is done in the JVM with DSSUtils; Windows only receives the digest through
        // signDigest.
        return signDigest(new Digest(digestAlgorithm, DSSUtils.digest(digestAlgorithm, toBeSigned.getBytes())), keyEntry);
    }

    @Override
    public SignatureValue sign(ToBeSigned toBeSigned, DigestAlgorithm digestAlgorithm, MaskGenerationFunction mgf,
            DSSPrivateKeyEntry keyEntry) throws DSSException {
        // A non-null mask generation function means RSA-PSS, which is rejected before any hashing.
        assertNoMgf(mgf);
        return sign(toBeSigned, digestAlgorithm, keyEntry);
    }

    @Override
    public SignatureValue sign(ToBeSigned toBeSigned, SignatureAlgorithm signatureAlgorithm,
            DSSPrivateKeyEntry keyEntry) throws DSSException {
        // Rejects non-RSA or PSS algorithms before the digest algorithm is taken from them.
        assertRsaPkcs1(signatureAlgorithm);
        return sign(toBeSigned, signatureAlgorithm.getDigestAlgorithm(), keyEntry);
    }

    @Override
    public SignatureValue signDigest(Digest digest, MaskGenerationFunction mgf, DSSPrivateKeyEntry keyEntry)
            throws DSSException {
        assertNoMgf(mgf);
        return signDigest(digest, keyEntry);
    }

    @Override
    public SignatureValue signDigest(Digest digest, SignatureAlgorithm signatureAlgorithm,
            DSSPrivateKeyEntry keyEntry) throws DSSException {
        assertRsaPkcs1(signatureAlgorithm);
        return signDigest(digest, keyEntry);
    }

    @Override
    public synchronized SignatureValue signDigest(Digest digest, DSSPrivateKeyEntry keyEntry) throws DSSException {
        // Entries from other tokens are rejected, and so is null, since instanceof is false for
        // it.
        if (!(keyEntry instanceof WindowsNativeKeyEntry)) {
            throw new DSSException("Chave não pertence ao WindowsNativeSignatureToken: " + keyEntry);
        }
        WindowsNativeKeyEntry nativeKey = (WindowsNativeKeyEntry) keyEntry;
        // Mapping the digest first means an unsupported algorithm fails before any key is opened
        // or any prompt is shown.
        String algorithmId = cngHashAlgorithm(digest.getAlgorithm());
        String dssId = nativeKey.getCertificate().getDSSIdAsString();

        // openKeys is keyed by identity, so two entries for the same certificate each get their
        // own handle.
        KeyHandle key = openKeys.get(nativeKey);
        boolean reused = key != null;
        if (!reused) {
            key = openKeyForSigning(nativeKey);
        }
        SignResult result = signWith(key, algorithmId, digest.getValue());
        // At most one retry, and only for a cached handle; a freshly opened key that fails is not
        // retried, and cancel or PIN statuses are excluded so the user is not asked again.
        if (result.status != 0 && reused && isRetryable(result.status)) {
            // a chave em cache deixou de servir: reabre e tenta outra vez
            LOG.info("[ano-dss] Windows nativo: chave reutilizada de {} falhou ({}), a abrir de novo", dssId,
                    WinCrypt.error(result.status));
            closeKey(nativeKey);
            key = openKeyForSigning(nativeKey);
            // Makes the success log report the key as newly opened.
            reused = false;
            result = signWith(key, algorithmId, digest.getValue());
        }
        if (result.status != 0) {
            // uma chave que falhou nao fica em cache
            closeKey(nativeKey);
            throw new DSSException("Erro ao assinar com a chave do Windows (" + WinCrypt.error(result.status) + ")");
        }
        LOG.info("[ano-dss] Windows nativo: assinado com chave {}", reused ? "reutilizada" : "aberta agora");
        // The algorithm comes from RSA plus the digest's algorithm, for example SHA256 gives RSA
        // with SHA-256.
        return new SignatureValue(SignatureAlgorithm.getAlgorithm(EncryptionAlgorithm.RSA, digest.getAlgorithm()),
                result.signature);
    }

    @Override
    public synchronized void close() {
        // Key handles are freed before the entries' certificate contexts; both collections are
        // emptied afterwards.
        for (KeyHandle open : openKeys.values()) {
            open.free();
        }
        openKeys.clear();
        for (WindowsNativeKeyEntry entry : entries) {
            entry.free();
        }
        entries.clear();
    }

    private KeyHandle openKeyForSigning(WindowsNativeKeyEntry nativeKey) {
        // 0x20000: preferir NCrypt
        KeyHandle key = acquireKey(nativeKey.getCertContext(), WinCrypt.CRYPT_ACQUIRE_PREFER_NCRYPT_KEY_FLAG);
        if (key.error != 0) {
            // Unlike findKey, every open failure here becomes a plain DSSException, including
            // unavailable keys.
            throw new DSSException("Não foi possível abrir a chave privada de "
                    + nativeKey.getCertificate().getDSSIdAsString() + " (" + WinCrypt.error(key.error) + ")");
        }
        if (!key.isCng()) {
            // A CAPI handle is released before throwing, so it is neither leaked nor cached.
            key.free();
            throw new DSSException(
                    "A chave de " + nativeKey.getCertificate().getDSSIdAsString() + " não é CNG");
        }
        // Callers reach this only when no handle is cached for the entry or right after closeKey
        // removed it.
        openKeys.put(nativeKey, key);
        return key;
    }

    private void closeKey(WindowsNativeKeyEntry nativeKey) {
        // Removing before freeing keeps the map from holding a released handle; a missing entry is
        // a no-op.
        KeyHandle removed = openKeys.remove(nativeKey);
        if (removed != null) {
            removed.free();
        }
    }

    /** Estado e assinatura de uma operacao NCryptSignHash. */
    private static class SignResult {
        /**
         * Zero means success; signDigest reads signature only in that case.
         */
        int status;
        byte[] signature;
    }

    private static SignResult signWith(KeyHandle key, String algorithmId, byte[] hash) {
        // The padding info names the hash algorithm, so NCrypt builds the PKCS#1 DigestInfo around
        // the raw hash.
        WinCrypt.BCRYPT_PKCS1_PADDING_INFO padding = new WinCrypt.BCRYPT_PKCS1_PADDING_INFO(algorithmId);
        IntByReference size = new IntByReference();
        SignResult result = new SignResult();
        // a primeira chamada so obtem o tamanho da assinatura (flag 2: padding PKCS#1)
        result.status = WinCrypt.NCrypt.INSTANCE.NCryptSignHash(key.handle, padding, hash, hash.length, null, 0, size,
                WinCrypt.NCRYPT_PAD_PKCS1_FLAG);
        if (result.status == 0) {
            // The buffer is sized from the length reported by the first call.
            byte[] buffer = new byte[size.getValue()];
            result.status = WinCrypt.NCrypt.INSTANCE.NCryptSignHash(key.handle, padding, hash, hash.length, buffer,
                    buffer.length, size, WinCrypt.NCRYPT_PAD_PKCS1_FLAG);
            // Trimmed to the length the second call actually wrote, which may be smaller than the
            // first estimate.
            result.signature = Arrays.copyOf(buffer, size.getValue());
        }
        return result;
    }

    /**
     * Nao se reabre a chave quando o utilizador cancelou ou o PIN esta errado
     * ou bloqueado (0x8010006E, 0x800704C7, 0x8010006B, 0x8010006C).
     */
    private static boolean isRetryable(int status) {
        // Every other nonzero status counts as retryable.
        return status != 0x8010006E
                && status != 0x800704C7
                && status != 0x8010006B
                && status != 0x8010006C;
    }

    /**
     * O certificado foi escolhido mas a chave nao esta disponivel agora;
     * o chamador pode tentar outra vez.
     */
    public static class KeyUnavailableException extends DSSException {

        /**
         * Extends DSSException, so callers catching DSSException also receive it unless they catch
         * it first.
         */
        public KeyUnavailableException(String message) {
            super(message);
        }
    }

    /** Resultado de abrir a chave privada de um certificado; {@link #handle} e null se houve erro. */
    private static class KeyHandle {
        /**
         * Owned by this object only when callerFree is set.
         */
        Pointer handle;
        /**
         * Compared with CERT_NCRYPT_KEY_SPEC to decide whether this is an NCrypt or a CAPI handle.
         */
        int keySpec;
        boolean callerFree;
        /**
         * Last Win32 error of the failed acquire; zero on success.
         */
        int error;

        boolean isCng() {
            return keySpec == WinCrypt.CERT_NCRYPT_KEY_SPEC;
        }

        /**
         * Safe to call repeatedly, since handle is nulled after release; handles the system owns
         * are left alone.
         */
        void free() {
            if (callerFree && handle != null) {
                if (isCng()) {
                    WinCrypt.NCrypt.INSTANCE.NCryptFreeObject(handle);
                } else {
                    WinCrypt.Advapi32.INSTANCE.CryptReleaseContext(handle, 0);
                }
                handle = null;
            }
        }
    }

    /**
     * Never throws: a failure is reported through error, which is read with Native.getLastError
     * right after the failed call.
     */
    private static KeyHandle acquireKey(Pointer certContext, int flags) {
        PointerByReference handle = new PointerByReference();
        IntByReference keySpec = new IntByReference();
        IntByReference callerFree = new IntByReference();
        KeyHandle result = new KeyHandle();
        if (WinCrypt.Crypt32.INSTANCE.CryptAcquireCertificatePrivateKey(certContext, flags,
                null, handle, keySpec, callerFree)) {
            result.handle = handle.getValue();
            result.keySpec = keySpec.getValue();
            result.callerFree = callerFree.getValue() != 0;
        } else {
            result.error = Native.getLastError();
        }
        return result;
    }

    private static boolean hasPrivateKey(Pointer certContext) {
        // A null buffer only queries the size, so this returns true when the key provider property
        // exists, without opening the key.
        return WinCrypt.Crypt32.INSTANCE.CertGetCertificateContextProperty(certContext,
                WinCrypt.CERT_KEY_PROV_INFO_PROP_ID, null, new IntByReference());
    }

    private static Pointer openStore(String name) {
        Pointer store = WinCrypt.Crypt32.INSTANCE.CertOpenSystemStoreW(null, new WString(name));
        // The store name and the Win32 error go into the exception message.
        if (store == null) {
            throw new DSSException("Não foi possível abrir o store " + name + " do Windows ("
                    + WinCrypt.error(Native.getLastError()) + ")");
        }
        return store;
    }

    /**
     * Certificado do store cujo SHA-256 (em hexadecimal, sem distincao de
     * maiusculas) e o dado; null se nao houver.
     */
    private static Pointer findInStore(String storeName, String hash) {
        Pointer store = openStore(storeName);
        try {
            Pointer certContext = null;
            while ((certContext = WinCrypt.Crypt32.INSTANCE.CertEnumCertificatesInStore(store, certContext)) != null) {
                // Hashes the DER of every certificate; sha256Hex yields uppercase, so the
                // comparison ignores case.
                if (hash.equalsIgnoreCase(sha256Hex(new WinCrypt.CERT_CONTEXT(certContext).encoded()))) {
                    // duplica antes de destruir o contexto da enumeracao
                    Pointer match = WinCrypt.Crypt32.INSTANCE.CertDuplicateCertificateContext(certContext);
                    // Freed explicitly because the loop exits before the next enumeration call,
                    // which would otherwise release it.
                    WinCrypt.Crypt32.INSTANCE.CertFreeCertificateContext(certContext);
                    return match;
                }
            }
            // The enumeration returned null and had already released the last context.
            return null;
        } finally {
            WinCrypt.Crypt32.INSTANCE.CertCloseStore(store, 0);
        }
    }

    private static List<X509Certificate> readStore(String storeName) {
        List<X509Certificate> certificates = new ArrayList<>();
        Pointer store = openStore(storeName);
        try {
            Pointer certContext = null;
            while ((certContext = WinCrypt.Crypt32.INSTANCE.CertEnumCertificatesInStore(store, certContext)) != null) {
                try {
                    certificates.add(parse(new WinCrypt.CERT_CONTEXT(certContext).encoded()));
                } catch (DSSException invalid) {
                    LOG.warn("[ano-dss] Windows nativo: certificado inválido no store {}: {}", storeName,
                            invalid.getMessage());
                }
            }
        } finally {
            WinCrypt.Crypt32.INSTANCE.CertCloseStore(store, 0);
        }
        return certificates;
    }

    /**
     * Cadeia montada pelo proprio Windows, com recuo para os stores locais
     * se falhar ou nao comecar pelo proprio certificado.
     */
    private CertificateToken[] buildChain(Pointer certContext, X509Certificate certificate) {
        PointerByReference chainContext = new PointerByReference();
        // Success alone is not enough: a null chain context also falls back to the stores.
        if (WinCrypt.Crypt32.INSTANCE.CertGetCertificateChain(null, certContext, null, null, WinCrypt.newChainPara(), 0, null,
                chainContext) && chainContext.getValue() != null) {
            try {
                List<CertificateToken> chain = new ArrayList<>();
                for (byte[] der : WinCrypt.chainCertificates(chainContext.getValue())) {
                    chain.add(new CertificateToken(parse(der)));
                }
                // X509Certificate.equals compares encoded forms, so the chain is kept only when it
                // starts with exactly this certificate.
                if (!chain.isEmpty() && chain.get(0).getCertificate().equals(certificate)) {
                    return chain.toArray(new CertificateToken[0]);
                }
            } catch (RuntimeException structErr) {
                LOG.warn("[ano-dss] Windows nativo: erro a ler a cadeia do Windows, a construir com os stores locais", structErr);
            } finally {
                // Runs on every path through the try, including the successful return, so the
                // chain context is always released.
                WinCrypt.Crypt32.INSTANCE.CertFreeCertificateChain(chainContext.getValue());
            }
        } else {
            LOG.warn("[ano-dss] Windows nativo: CertGetCertificateChain falhou ({}), a construir com os stores locais",
                    WinCrypt.error(Native.getLastError()));
        }
        // Reached on failure, exception, an empty chain or a mismatched first certificate.
        return buildChainFromStores(certificate);
    }

    /** Sobe pelos emissores nos stores MY/CA/ROOT/AuthRoot ate um certificado auto-assinado, no maximo 10 niveis. */
    private CertificateToken[] buildChainFromStores(X509Certificate certificate) {
        // Loaded on the first fallback and kept for the token's life; close does not clear it, so
        // later store changes are not seen.
        if (chainPool == null) {
            chainPool = new ArrayList<>();
            for (String store : new String[]{"MY", "CA", "ROOT", "AuthRoot"}) {
                try {
                    chainPool.addAll(readStore(store));
                } catch (DSSException storesError) {
                    LOG.warn("[ano-dss] Windows nativo: {}", storesError.getMessage());
                }
            }
        }
        List<CertificateToken> chain = new ArrayList<>();
        // The chain always starts with the certificate itself.
        chain.add(new CertificateToken(certificate));
        X509Certificate current = certificate;
        // Stops at a self-signed certificate, a missing issuer, or after 10 issuers (11
        // certificates). For leaf, intermediate and root: depth 0 adds the intermediate, depth 1
        // adds the root, and at depth 2 the root is self-signed, giving 3.
        for (int depth = 0; depth < 10 && !isSelfSigned(current); depth++) {
            X509Certificate issuer = findIssuer(current);
            if (issuer == null) {
                break;
            }
            chain.add(new CertificateToken(issuer));
            current = issuer;
        }
        return chain.toArray(new CertificateToken[0]);
    }

    private X509Certificate findIssuer(X509Certificate certificate) {
        // Pool order is MY, CA, ROOT, AuthRoot, so the first matching candidate in that order
        // wins; duplicates across stores do no harm.
        for (X509Certificate candidate : chainPool) {
            if (candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())
                    && !candidate.equals(certificate)) {
                try {
                    // The name match is not enough; only a verifying signature confirms the
                    // issuer, so a same-named CA with a different key is passed over.
                    certificate.verify(candidate.getPublicKey());
                    return candidate;
                } catch (Exception notTheIssuer) {
                    // nao e o emissor: tenta o candidato seguinte
                }
            }
        }
        return null;
    }

    private static boolean isSelfSigned(X509Certificate certificate) {
        // The cheap name comparison runs first; the signature check settles it.
        if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            return false;
        }
        try {
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (Exception notVerified) {
            return false;
        }
    }

    private static X509Certificate parse(byte[] der) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException invalid) {
            throw new DSSException("Certificado inválido", invalid);
        }
    }

    private static String sha256Hex(byte[] der) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(der)) {
                // Two uppercase hex digits per byte, so the result is always 64 characters long.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException neverHappens) {
            throw new IllegalStateException(neverHappens); // sha-256 e standard em qualquer JRE
        }
    }

    private static String cngHashAlgorithm(DigestAlgorithm digestAlgorithm) {
        // Only these four digests have CNG names here; any other throws before a key is used.
        if (digestAlgorithm == DigestAlgorithm.SHA256) {
            return "SHA256";
        } else if (digestAlgorithm == DigestAlgorithm.SHA384) {
            return "SHA384";
        } else if (digestAlgorithm == DigestAlgorithm.SHA512) {
            return "SHA512";
        } else if (digestAlgorithm == DigestAlgorithm.SHA1) {
            return "SHA1";
        }
        throw new DSSException("Algoritmo de hash não suportado pelo token nativo do Windows: " + digestAlgorithm);
    }

    private static void assertNoMgf(MaskGenerationFunction mgf) {
        if (mgf != null) {
            throw new DSSException("RSA-PSS não é suportado pelo token nativo do Windows");
        }
    }

    private static void assertRsaPkcs1(SignatureAlgorithm signatureAlgorithm) {
        // Only RSA with no mask generation function passes; PSS and non-RSA algorithms throw.
        if (signatureAlgorithm.getEncryptionAlgorithm() == EncryptionAlgorithm.RSA
                && signatureAlgorithm.getMaskGenerationFunction() == null) {
            return; // RSA PKCS#1 v1.5
        }
        throw new DSSException("Algoritmo não suportado pelo token nativo do Windows: " + signatureAlgorithm);
    }

}

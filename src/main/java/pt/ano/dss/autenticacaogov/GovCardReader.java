package pt.ano.dss.autenticacaogov;

import eu.europa.esig.dss.spi.DSSUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.gov.cartaodecidadao.PTEID_EIDCard;
import pt.gov.cartaodecidadao.PTEID_Exception;
import pt.gov.cartaodecidadao.PTEID_ReaderContext;
import pt.gov.cartaodecidadao.PTEID_ReaderSet;
import pt.gov.cartaodecidadao.pteidlibJava_WrapperConstants;

/**
 * Inicia o SDK Autenticação.gov e procura, nos leitores ligados, o cartão cujo certificado de
 * assinatura tem o id DSS pedido (o ProviderReader marca esses ids com 'I').
 */
public class GovCardReader {
    private static final Logger LOG = LoggerFactory.getLogger(GovCardReader.class);

    public PTEID_EIDCard findCard(String dssId) throws PTEID_Exception {
        PTEID_ReaderSet.initSDK();
        PTEID_ReaderSet readerSet = PTEID_ReaderSet.instance();
        for (long i = 0; i < readerSet.readerCount(); i++) {
            PTEID_ReaderContext reader = readerSet.getReaderByNum(i);
            if (!reader.isCardPresent())
                continue;
            PTEID_EIDCard card = reader.getEIDCard();
            byte[] der = card.getSignature().getCertData().GetBytes();
            String cardId = DSSUtils.loadCertificate(der).getDSSIdAsString();
            if (("I" + cardId.substring(1)).equals(dssId))
                return card;
        }
        throw new PTEID_Exception(pteidlibJava_WrapperConstants.EIDMW_ERR_CARD);
    }

    /** Termina o SDK; nunca lança exceções. */
    public void release() {
        try {
            PTEID_ReaderSet.releaseSDK();
        } catch (Throwable t) {
            LOG.warn("[ano-dss] Erro a terminar o SDK Autenticação.gov", t);
        }
    }
}

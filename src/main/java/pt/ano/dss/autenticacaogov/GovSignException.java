/*
 * Wraps an SDK exception so it keeps the SDK error code and cause, while getMessage returns text
 * composed by from: the operation, the code in hex, the SDK's own message and, when given, the
 * batch's files and those already signed.
 */
package pt.ano.dss.autenticacaogov;

import java.util.List;

import pt.gov.cartaodecidadao.PTEID_ExBatchSignatureFailed;
import pt.gov.cartaodecidadao.PTEID_Exception;

/**
 * Encapsula uma {@link PTEID_Exception} do SDK Autenticação.gov, acrescentando o contexto da operação:
 * código de erro em hexadecimal, mensagem original do SDK e ficheiros envolvidos no batch.
 */
public class GovSignException extends PTEID_Exception {
    private final String message;

    private GovSignException(PTEID_Exception cause, String message) {
        // The SDK code passes on unchanged, so callers reading GetError see the original value.
        super(cause.GetError());
        this.message = message;
        initCause(cause);
    }

    public static GovSignException from(PTEID_Exception cause, String operacao, List<String> inputs, List<String> assinados) {
        // Code 255 formats as (0x000000FF); a negative code shows all eight hex digits of its
        // two's-complement form.
        StringBuilder msg = new StringBuilder("Erro do SDK Autenticação.gov ao ").append(operacao)
                .append(String.format(" (0x%08X)", cause.GetError()));

        String sdkMessage = getSdkMessage(cause);
        if (sdkMessage != null && !sdkMessage.trim().isEmpty()) {
            msg.append(": ").append(sdkMessage.trim());
        }

        if (cause instanceof PTEID_ExBatchSignatureFailed && inputs != null) {
            long failedIndex = ((PTEID_ExBatchSignatureFailed) cause).GetFailedSignatureIndex();
            // The file is named only when the SDK index lies within 0..inputs.size()-1.
            if (failedIndex >= 0 && failedIndex < inputs.size()) {
                msg.append(". Ficheiro que falhou: ").append(inputs.get((int) failedIndex));
            }
        }
        if (inputs != null) {
            msg.append(". Ficheiros do batch: ").append(inputs);
        }
        if (assinados != null && !assinados.isEmpty()) {
            msg.append(". Já assinados: ").append(assinados);
        }

        return new GovSignException(cause, msg.toString());
    }

    private static String getSdkMessage(PTEID_Exception e) {
        try {
            return e.GetMessage();
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String getMessage() {
        return message;
    }
}

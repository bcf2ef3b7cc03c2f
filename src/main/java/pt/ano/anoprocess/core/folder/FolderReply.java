package pt.ano.anoprocess.core.folder;

/**
 * Resposta do FutureSigner ao envio dos ficheiros assinados.
 */
public class FolderReply {

    private String status;

    public String getStatus() {
        return status;
    }
}

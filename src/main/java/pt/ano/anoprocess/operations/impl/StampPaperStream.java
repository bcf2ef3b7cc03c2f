package pt.ano.anoprocess.operations.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pt.ano.anoprocess.core.stampPaperStream.StampPaperStreamExecutionContext;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.operations.AnoAppletExecutor;

/**
 * Changes the PaperStream profile so it carries the process number, or restores a profile. This is
 * done through the external export and import programs, using .pav files in the workspace.
 */
public class StampPaperStream implements AnoAppletExecutor<StampPaperStreamExecutionContext> {

    protected static final Logger log = Logger.getLogger(StampPaperStream.class);

    /**
     * Mapped position by position by StringUtils.replaceChars, so both strings must keep the same
     * length and order. Uppercase accented letters are not mapped.
     */
    private static final String CHARS_REPLACE_SRC = "âáàãéèêíìîóòõôúùûç<>";
    private static final String CHARS_REPLACE_DST = "aaaaeeeiiioooouuuc??";
    /**
     * Marker that the profile must contain. Its 100 characters fix the width of the process number
     * written in its place.
     */
    private static final String TEXT_TO_SEARCH = "POR FAVOR NAO ALTERAR ESTE TEXTO, CASO O ALTERE AS APLICACOES DA ANO VAO DEIXAR E CONSEGUIR CARIMBAR";

    @Override
    public void execute(StampPaperStreamExecutionContext ec) {
        log.info("Iniciou a execução do carimbo para PaperStream.");
        if (ec.isRestoreProfile()) {
            try {
                restoreFile(ec.getWorkspacePath(), ec.getPfimportPath());
            } catch (Exception ex) {
                log.error("Erro a restaurar o perfil para o carimbo!", ex);
                throw new RuntimeException(ex);
            }
        } else {
            try {
                importFile(ec.getWorkspacePath(), ec.getPfimportPath(), ec.getPfexportPath(), ec.getProcessNumber());
            } catch (Exception ex) {
                log.error("Erro a importar o perfil para o carimbo!", ex);
                throw new RuntimeException(ex);
            }
        }
    }

    public static void importFile(String workspacePath, String pfimportPath, String pfexportPath, String processNumber) throws IOException, InterruptedException {         
        Util.obtainFocus();        
        // Example: "Ação <1>" becomes "Acao ?1?".
        processNumber = StringUtils.replaceChars(processNumber, CHARS_REPLACE_SRC, CHARS_REPLACE_DST);

        // workspacePath is concatenated directly, so it must end with a separator.
        String exportedPavPath = workspacePath + "exported.pav";
        File exportedPavFile = new File(exportedPavPath);
        // Removes the previous export, so that if the export writes nothing, reading
        // exportedPavPath fails instead of reusing old content.
        if (exportedPavFile.exists()) {
            exportedPavFile.delete();
        }

        //executar processo do PaperStream que faz export:
        //"C:\Program Files (x86)\PaperStream Certifying Printer\pfcpimpexe\pfcpimpexe.exe" -f "C:\ANOProcess\paperstream\exported.pav" -m
        ProcessBuilder pb = new ProcessBuilder(pfexportPath, "-f", exportedPavPath, "-m");
        log.debug("command:" + pb.command());
        Process process = pb.start();
        log.info("Lançou o processo com o exe.");
        // The export must finish before its file is read.
        process.waitFor();
        
        String pavPath = workspacePath + "to_import.pav";
        //substituir valores necessarios
        boolean replaced = replaceProcessNumber(false, exportedPavPath, pavPath, processNumber);
        String backupFilePath = getProfileBackupFolder() + "paperstream.pav";
        if (replaced) {            
            //foi possivel substituir o texto no export, assim guardar uma copia para o backup do utilizador
            try (InputStream in = new FileInputStream(exportedPavPath); OutputStream out = new FileOutputStream(backupFilePath)) {
                IOUtils.copy(in, out);
            }
        } else {
            //numero do processo não foi substituido, tentar entao com a ultima copia bem feita:
            //verificar se existe profile do utilizador e nao retornar erro, mas sim chamar novamente a replace com o file vindo do utilizador 
            if (new File(backupFilePath).exists()) {
                replaced = replaceProcessNumber(false, backupFilePath, pavPath, processNumber);
            }            
            //verificar se foi feita a substituicao e gravado no workspace
            if (!replaced) {
                //nao foi possivel substituir o numero do processo assim usar a base do cliente que temos do ANOProcess
                replaceProcessNumber(true, "/to_import.pav", pavPath, processNumber);
            }
        }

        //executar processo do PaperStream que faz import:
        //"C:\Program Files (x86)\PaperStream Certifying Printer\pfcpimpexe\pfcpimpexe.exe" -f "C:\ANOProcess\paperstream\to_import.pav" -m
        pb = new ProcessBuilder(pfimportPath, "-f", pavPath, "-m");
        log.debug("command:" + pb.command());
        process = pb.start();
        log.info("Lançou o processo com o exe.");
        process.waitFor();
    }

    /**
     * Substitui o numero de processo do file original para o destino com o
     * numero de processo dado.
     *
     * @param isResource true se o srcFile for um recurso do classpath
     * @param srcFile ficheiro de origem
     * @param destinationPath caminho do ficheiro de destino
     * @param processNumber numero de processo a colocar
     * @return false se o texto a substituir nao foi encontrado
     * @throws IOException
     */
    private static boolean replaceProcessNumber(boolean isResource, String srcFile, String destinationPath, String processNumber) throws IOException {
        String str;        
        // Returns false without touching destinationPath when the marker is absent.
        // destinationPath is only written after a successful replacement.
        try (InputStream in = isResource ? StampPaperStream.class.getResourceAsStream(srcFile) : new FileInputStream(srcFile)) {
            //converter para caracteres para assim preservar caracteres acentuados
            final byte[] bytes = IOUtils.toByteArray(in);
            char[] chars = new char[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                chars[i] = (char) bytes[i];
            }
            str = new String(chars);

            //bater o texto
            if (!str.contains(TEXT_TO_SEARCH)) {
                //texto não encontrado
                return false;
            }
            //ajustar o numero de processo ao tamanho do texto a substituir
            int max = TEXT_TO_SEARCH.length();
            if (processNumber.length() > max) {
                processNumber = processNumber.substring(0, max);
            } else {
                processNumber = processNumber + StringUtils.repeat(" ", max - processNumber.length());
            }            
            // Every occurrence of the marker is replaced.
            str = str.replace(TEXT_TO_SEARCH, processNumber);            
        }

        //Gravar no workspace
        try ( OutputStream out = new FileOutputStream(destinationPath)) {
            //converter caracter para byte no os byte contem caracteres com acentos:
            char[] chars = str.toCharArray();
            byte[] bytes = new byte[chars.length];
            for (int i = 0; i < chars.length; i++) {
                // Only the low 8 bits of each char are kept, so process number characters above
                // 255 lose their high byte.
                bytes[i] = (byte) chars[i];
            }
            out.write(bytes);
        }

        //tudo bem, foi feito e guardou no destino
        return true;
    }

    /**
     * Per-user folder for the profile backup, created if absent. The returned path always ends
     * with a separator.
     */
    private static String getProfileBackupFolder() {
        String path;
        if (Util.isOSWindows()) {
            path = System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Local" + File.separator + "ANOProcess" + File.separator;
        } else {
            path = System.getProperty("user.home") + File.separator + ".local" + File.separator + "share" + File.separator + "ANOProcess" + File.separator;
        }
        new File(path).mkdirs();
        return path;
    }

    /**
     * Imports the user's backup directly from its location. If there is none, imports the bundled
     * base profile after copying it to the workspace.
     */
    public static void restoreFile(String workspacePath, String pfimportPath) throws IOException, InterruptedException {        
        Util.obtainFocus();        
        String pavPath;
        String backupFilePath = getProfileBackupFolder() + "paperstream.pav";
        if (new File(backupFilePath).exists()) {
            //usar o backup feito anteriormente:            
            log.info("A restaurar o backup.");
            pavPath = backupFilePath;
        } else {
            log.info("A restaurar o perfil base.");
            pavPath = workspacePath + "to_import.pav";
            // The import program takes a file path, so the classpath resource is first written to
            // a file.
            try ( InputStream in = StampPaperStream.class.getResourceAsStream("/to_import.pav");  OutputStream out = new FileOutputStream(pavPath)) {
                //copiar o file base para o workspace.
                IOUtils.copy(in, out);
            }
        }

        //executar processo do PaperStream que faz import:
        //"C:\Program Files (x86)\PaperStream Certifying Printer\pfcpimpexe\pfcpimpexe.exe" -f "C:\ANOProcess\paperstream\to_import.pav" -m
        ProcessBuilder pb = new ProcessBuilder(pfimportPath, "-f", pavPath, "-m");
        log.debug("command:" + pb.command());
        Process process = pb.start();
        log.info("Lançou o processo com o exe.");
        process.waitFor();
    }

}

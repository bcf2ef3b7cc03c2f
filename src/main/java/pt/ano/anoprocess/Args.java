/*
 * Holds the command-line options that JCommander fills when ANOProcess.main parses its arguments;
 * each field is bound by its annotation and read through a getter.
 */
package pt.ano.anoprocess;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

/**
 * Values follow "=", as in --update-phase=3, the form getCommandLineArguments builds.
 */
@Parameters(separators = "=")
public class Args {
    
    /**
     * order sets each option's position in the usage text.
     */
    @Parameter(names = { "--help", "-h" }, help = true, order = 0, description = "Mostra esta ajuda e termina")
    private boolean help;

    @Parameter(names = "--version", help = true, order = 1, description = "Mostra a versão do programa e termina")
    private boolean version;

    @Parameter(names = "--dev", order = 2, description = "PERIGO: usar esta opção apenas se necessário! Ativa opções adicionais na interface para ajudar na realização de testes durante o desenvolvimento (não faz nada de momento)")
    private boolean developmentMode;

    /**
     * Hidden from usage; Integer so that null means absent, and only 2 and 3 have an effect.
     */
    @Parameter(names = "--update-phase", hidden = true)
    private Integer updatePhase;
    
    /**
     * Added by runApplication to every child so it skips the pteidlibj relaunch.
     */
    @Parameter(names = "--classpath-set", hidden = true)
    private boolean classpathSet;
    
    /**
     * Each eFaturaGov flag turns off the GUI; if several are given, main acts only on the first in
     * the order config, start, stop, run.
     */
    @Parameter(names = "--efaturagov-config", order = 20, description = "Configura interativamente a integração eFaturaGov pela linha de comandos")
    private boolean efaturagovConfig;
    
    @Parameter(names = "--efaturagov-start", order = 21, description = "Inicia a execução do serviço de integração eFaturaGov")
    private boolean efaturagovStart;
    
    @Parameter(names = "--efaturagov-stop", order = 22, description = "Pede a terminação do serviço de integração eFaturaGov")
    private boolean efaturagovStop;

    @Parameter(names = "--efaturagov-run", order = 23, description = "Executa a integração eFaturaGov uma única vez e termina")
    private boolean efaturagovRun;

    
    public boolean isHelp() {
        return help;
    }

    public boolean isVersion() {
        return version;
    }

    public boolean isDevelopmentMode() {
        return developmentMode;
    }

    public Integer getUpdatePhase() {
        return updatePhase;
    }
    
    public boolean isClasspathSet() {
        return classpathSet;
    }
    
    public boolean isEfaturagovConfig() {
        return efaturagovConfig;
    }
    
    public boolean isEfaturagovStart() {
        return efaturagovStart;
    }
    
    public boolean isEfaturagovStop() {
        return efaturagovStop;
    }
    
    public boolean isEfaturagovRun() {
        return efaturagovRun;
    }
}

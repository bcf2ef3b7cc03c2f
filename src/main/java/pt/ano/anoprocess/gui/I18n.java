/*
 * Static holder of a ResourceBundle named "i18n" for the default locale, loaded lazily on the
 * first getBundle or t call. Loading also installs translated captions, mnemonics and labels for
 * JOptionPane and JFileChooser into UIManager, so dialogs built after the first lookup pick them
 * up. t resolves a key, optionally formats it with MessageFormat, and turns any failure into a
 * visible "???key???" placeholder. A failure to load the bundle instead shows an error dialog and
 * exits the process.
 */
package pt.ano.anoprocess.gui;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * Suporte para traduções. Carrega automaticamente do ficheiro utilizando o {@link ResourceBundle}.
 *
 */
public class I18n {

    private static final Logger log = Logger.getLogger(I18n.class);

    /**
     * Null until the first lookup; once it is set, init is not run again.
     */
    private static ResourceBundle bundle;

    private I18n() {

    }

    private static void init() {
        try {
            // The bundle must be assigned before any t call below. t goes through getBundle, which
            // would call init again while bundle was still null.
            bundle = ResourceBundle.getBundle("i18n", Locale.getDefault());

        /////////////////////////////////////////////////////////////
        // configurar as traduções dos botões do JOptionPane...
        /////////////////////////////////////////////////////////////
        UIManager.put("OptionPane.okButtonText", t("ok"));
            UIManager.put("OptionPane.cancelButtonText", t("cancel"));
            UIManager.put("OptionPane.yesButtonText", t("yes"));
            UIManager.put("OptionPane.noButtonText", t("no"));

        // UIManager gets each mnemonic as the decimal character code in a string: a mnemonic text
        // of "O" gives 'O', cast to int 79, stored as "79".
        UIManager.put("OptionPane.okButtonMnemonic", (int) t("ok.mnemonic").charAt(0) + "");
            UIManager.put("OptionPane.cancelButtonMnemonic", (int) t("cancel.mnemonic").charAt(0) + "");
            UIManager.put("OptionPane.yesButtonMnemonic", (int) t("yes.mnemonic").charAt(0) + "");
            UIManager.put("OptionPane.noButtonMnemonic", (int) t("no.mnemonic").charAt(0) + "");

        /////////////////////////////////////////////////////////////
        // configurar as traduções do JFileChooser...
        /////////////////////////////////////////////////////////////
        UIManager.put("FileChooser.lookInLabelText", t("filechooser.look_in") + ":");
            UIManager.put("FileChooser.saveInLabelText", t("filechooser.save_in") + ":");
            UIManager.put("FileChooser.cancelButtonText", t("filechooser.cancel"));
            UIManager.put("FileChooser.cancelButtonToolTipText", t("filechooser.cancel"));
            UIManager.put("FileChooser.openButtonText", t("filechooser.open"));
            UIManager.put("FileChooser.openButtonToolTipText", t("filechooser.open_selected_file"));
            UIManager.put("FileChooser.directoryOpenButtonText", t("filechooser.open"));
            UIManager.put("FileChooser.directoryOpenButtonToolTipText", t("filechooser.open_selected_directory"));
            UIManager.put("FileChooser.saveButtonText", t("filechooser.save"));
            UIManager.put("FileChooser.saveButtonToolTipText", t("filechooser.save_selected_file"));
            UIManager.put("FileChooser.filesOfTypeLabelText", t("filechooser.files_of_type") + ":");
            UIManager.put("FileChooser.fileNameLabelText", t("filechooser.file_name") + ":");
            UIManager.put("FileChooser.acceptAllFileFilterText", t("filechooser.all_files"));
            UIManager.put("FileChooser.upFolderToolTipText", t("filechooser.up_one_level"));
            UIManager.put("FileChooser.upFolderAccessibleName", t("filechooser.up_one_level"));
            UIManager.put("FileChooser.homeFolderToolTipText", t("filechooser.home"));
            UIManager.put("FileChooser.homeFolderAccessibleName", t("filechooser.home"));
            UIManager.put("FileChooser.newFolderToolTipText", t("filechooser.create_new_folder"));
            UIManager.put("FileChooser.newFolderAccessibleName", t("filechooser.new_folder"));
            UIManager.put("FileChooser.listViewButtonToolTipText", t("filechooser.list"));
            UIManager.put("FileChooser.listViewButtonAccessibleName", t("filechooser.list"));
            UIManager.put("FileChooser.detailsViewButtonToolTipText", t("filechooser.details"));
            UIManager.put("FileChooser.detailsViewButtonAccessibleName", t("filechooser.details"));
            UIManager.put("FileChooser.fileNameHeaderText", t("filechooser.name"));
            UIManager.put("FileChooser.fileSizeHeaderText", t("filechooser.size"));
            UIManager.put("FileChooser.fileDateHeaderText", t("filechooser.date"));

            // files view (botão direito do rato no painel da direita)
            UIManager.put("FileChooser.refreshActionLabelText", t("filechooser.refresh"));
            UIManager.put("FileChooser.viewMenuLabelText", t("filechooser.view"));
            UIManager.put("FileChooser.listViewActionLabelText", t("filechooser.list"));
            UIManager.put("FileChooser.detailsViewActionLabelText", t("filechooser.details"));
            UIManager.put("FileChooser.newFolderActionLabelText", t("filechooser.new_folder"));
            UIManager.put("FileChooser.upFolderActionLabelText", t("filechooser.go_up"));
            UIManager.put("FileChooser.homeFolderActionLabelText", t("filechooser.go_home"));
        } catch (Exception ex) {
            // Any exception while loading, such as a missing bundle, ends the application with
            // status 1 after the error is logged and its trace is shown.
            log.error("Ocorreu um erro a carregar as traduções!", ex);
            Util.showErrorMessageWithStackTrace("Error initializing the application!\n" +
                    "Error initializing i18n!", ex);
            System.exit(1);
        }
    }

    /**
     * Retorna o resource bundle utilizado.
     *
     * @return o resource bundle, carregado na primeira utilização
     */
    public static ResourceBundle getBundle() {
        // The first call triggers init, which also configures UIManager; later calls return the
        // cached bundle.
        if (bundle == null) {
            init();
        }

        return bundle;
    }

    /**
     * Retorna o texto associado à chave passada.
     *
     * @param key
     * @return "???chave???" se a chave não for encontrada
     */
    public static String t(String key, Object... args) {
        try {
            String text = getBundle().getString(key);

            // MessageFormat is applied only when arguments are given, so texts fetched without
            // args are returned exactly as stored. With args, t("error.openLogs", folder) replaces
            // {0} with folder.
            if (args != null && args.length > 0) {
                text = MessageFormat.format(text, args);
            }

            return text;
        } catch (Exception ex) {
            // Missing keys and formatting errors both end here. For key "ok" the result is
            // "???ok???", so an untranslated string shows up in the UI instead of an exception
            // being thrown.
            return "???" + key + "???";
        }
    }
}

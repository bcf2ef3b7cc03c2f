/*
 * Settings window built from AppPreferences: the constructor creates one tab per area, fills it
 * row by row through addRow and seeds every control with the stored value. OK calls save, which
 * parses all numeric fields first and stores nothing if any fails, then writes every control back,
 * syncs, and applies auto-start and tray-item state. Before writing, save takes a string snapshot
 * of each timer's settings; after writing, every snapshot that differs makes that timer stop and
 * restart on a background thread. The static open flag, set in the constructor and cleared in
 * dispose, lets other code ask whether a dialog is showing.
 */
package pt.ano.anoprocess.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.StringUtils;

import pt.ano.anoprocess.ANOProcess;
import pt.ano.anoprocess.EFaturaFuturedocIntegration;
import pt.ano.anoprocess.EFaturaIntegration;
import pt.ano.anoprocess.Updater;
import pt.ano.anoprocess.core.seap.SeAPIntegration;
import pt.ano.anoprocess.model.AuthMode;
import pt.ano.anoprocess.tasks.TestEFaturaConnectionTask;
import pt.ano.anoprocess.tasks.TestEFaturaFdocConnectionTask;
import pt.ano.anoprocess.tasks.TestFuturedocConnectionTask;
import pt.ano.anoprocess.tasks.TestSeAPConnectionTask;

/**
 * Janela de configuração: lê os valores do AppPreferences e grava-os ao carregar em OK, reiniciando
 * as tarefas cujas definições mudaram. A porta do servidor é usada no próximo arranque do servidor.
 */
public class ConfigDialog extends JDialog {

    /**
     * One flag for the whole class, not one per dialog: the constructor sets it and dispose clears
     * it.
     */
    private static boolean open = false;

    private final Frame owner;
    /**
     * addTab appends to it, so the on-screen tab order is the order of the addTab calls in the
     * constructor.
     */
    private final JTabbedPane tabs = new JTabbedPane();

    // geral
    private final JTextField txtServerPort;
    private final JCheckBox chkAutoStart;
    private final JComboBox<String> cmbAutoUpdateOption;
    private final JTextField txtUpdateCheckInterval;
    private final JTextField txtPteidlibjJarPath;
    private final JTextField txtIEPath;
    /**
     * Not final because it is created only in development mode; otherwise it stays null and save
     * skips it.
     */
    private JCheckBox chkDebugMddTestPages;

    // métodos
    private final Map<String, JCheckBox> chkMethods = new LinkedHashMap<>();
    /**
     * Shows one program per line; save stores only the trimmed, non-empty lines through lines().
     */
    private final JTextArea txtAllowedPrograms;

    // origens
    private final JCheckBox chkAllOriginsAllowed;
    private final JTextArea txtAllowedOrigins;
    private final JCheckBox chkTrustAllSSLCertificates;

    // signer
    private final JCheckBox chkSignerEnabled;
    private final JTextField txtSignerEndpoint;
    private final JComboBox<String> cmbSignerAuthMode;
    private final JTextField txtSignerUsername;
    private final JPasswordField txtSignerPassword;
    private final JTextField txtSignerCounterKey;

    // e-fatura
    private final JCheckBox chkEFaturaEnabled;
    private final JTextField txtEFaturaEndpoint;
    private final JTextField txtEFaturaUsername;
    private final JPasswordField txtEFaturaPassword;
    private final JCheckBox chkEFaturaUploadEnabled;
    private final JTextField txtEFaturaUploadFolder;
    private final JCheckBox chkEFaturaUploadingSubfolders;
    private final JTextField txtEFaturaXMLExtensions;
    private final JTextField txtEFaturaUploadInterval;
    private final JCheckBox chkEFaturaDownloadEnabled;
    private final JTextField txtEFaturaDownloadFolder;
    private final JCheckBox chkEFaturaDownloadAttachments;
    private final JTextField txtEFaturaDownloadInterval;

    // e-fatura futuredoc
    private final JCheckBox chkFdocEnabled;
    private final JTextField txtFdocEFaturaEndpoint;
    private final JTextField txtFdocEFaturaUsername;
    private final JPasswordField txtFdocEFaturaPassword;
    private final JTextField txtFdocFuturedocEndpoint;
    private final JTextField txtFdocFuturedocUsername;
    private final JPasswordField txtFdocFuturedocPassword;
    private final JTextField txtFdocInterval;

    // SeAP
    private final JCheckBox chkSeAPActive;
    private final JTextField txtSeAPEndpoint;
    private final JTextField txtSeAPUsername;
    private final JPasswordField txtSeAPPassword;
    private final JTextField txtSeAPMinutes;

    /**
     * Every construction reads the preferences afresh, so a new dialog always shows stored values,
     * never edits left from a cancelled one. modal is passed straight to JDialog.
     */
    public ConfigDialog(Frame owner, boolean modal) {
        super(owner, modal);
        this.owner = owner;
        // Set before any control is built, so isOpen already reports true while the window is
        // being laid out.
        open = true;
        setTitle(ANOProcess.APP_NAME);
        // With DISPOSE_ON_CLOSE the window close button calls the overridden dispose, so closing
        // the window clears the open flag just like Cancel does.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel general = addTab("config.tab.general");
        txtServerPort = addRow(general, "config.serverPort", new JTextField("" + AppPreferences.getServerPort(), 6));
        chkAutoStart = addRow(general, null, new JCheckBox(I18n.t("config.startOnSystemStartup"), ANOProcess.isAutoStartEnabled()));
        // Where auto-start is unsupported the box still shows the current state but cannot change,
        // so save finds no difference and leaves auto-start alone.
        chkAutoStart.setEnabled(ANOProcess.isAutoStartSupported());
        // as opções 1, 2 e 3 do Updater ficam nos índices 0, 1 e 2
        cmbAutoUpdateOption = addRow(general, "config.autoUpdates.option", new JComboBox<>(new String[]{
                I18n.t("config.autoUpdates.option.1"), I18n.t("config.autoUpdates.option.2"), I18n.t("config.autoUpdates.option.3")}));
        // The stored option is 1-based and the combo 0-based: a stored 2 selects index 1, and save
        // adds the 1 back.
        cmbAutoUpdateOption.setSelectedIndex(AppPreferences.getAutoUpdateOption() - 1);
        txtUpdateCheckInterval = addRow(general, "config.autoUpdates.interval", new JTextField("" + AppPreferences.getUpdateCheckInterval(), 6));
        // defaultString shows a null preference as an empty field; after OK the preference becomes
        // the trimmed text, so a null turns into an empty string.
        txtPteidlibjJarPath = addRow(general, "config.pteidlibjPath", new JTextField(StringUtils.defaultString(AppPreferences.getPteidlibjJarPath()), 30));
        txtIEPath = addRow(general, "config.iePath", new JTextField(StringUtils.defaultString(AppPreferences.getIEPath()), 30));
        // opções adicionais apenas com --dev
        if (ANOProcess.isDevelopmentMode()) {
            // Only in this mode is the checkbox created; otherwise the stored flag is never
            // rewritten by save.
            chkDebugMddTestPages = addRow(general, null, new JCheckBox(I18n.t("config.debugMddTestPages"), AppPreferences.isDebugMddTestPagesEnabled()));
        }

        JPanel methods = addTab("config.tab.methods");
        // The LinkedHashMap keeps METHOD_NAMES order, so save walks the checkboxes in the order
        // shown; each label key is built as method.<name>.name.
        for (String methodName : AppPreferences.METHOD_NAMES) {
            chkMethods.put(methodName, addRow(methods, null, new JCheckBox(I18n.t("method." + methodName + ".name"), AppPreferences.isMethodEnabled(methodName))));
        }
        // The stored list is joined one entry per line; save splits it back through lines(),
        // dropping blank lines.
        txtAllowedPrograms = new JTextArea(StringUtils.join(AppPreferences.getAllowedPrograms(), "\n"), 5, 30);
        addRow(methods, "config.allowedPrograms", new JScrollPane(txtAllowedPrograms));

        JPanel origins = addTab("config.tab.origins");
        chkAllOriginsAllowed = addRow(origins, null, new JCheckBox(I18n.t("config.allowedOrigins.allOriginsAllowed"), AppPreferences.isAllOriginsAllowed()));
        txtAllowedOrigins = new JTextArea(StringUtils.join(AppPreferences.getAllowedOrigins(), "\n"), 5, 30);
        addRow(origins, "config.allowedOrigins.allowedOrigins", new JScrollPane(txtAllowedOrigins));
        chkTrustAllSSLCertificates = addRow(origins, null, new JCheckBox(I18n.t("config.allowedOrigins.trustAllSSLCertificates"), AppPreferences.isTrustAllSSLCertificates()));

        JPanel signer = addTab("config.tab.signer");
        chkSignerEnabled = addRow(signer, null, new JCheckBox(I18n.t("config.signer.enabled"), AppPreferences.isSignerEnabled()));
        txtSignerEndpoint = addRow(signer, "config.signer.endpoint", new JTextField(AppPreferences.getSignerEndpoint(), 30));
        // índice 0: modo não definido; os seguintes seguem AuthMode.values()
        cmbSignerAuthMode = addRow(signer, "config.signer.authMode", new JComboBox<>(new String[]{"",
                I18n.t("config.signer.authMode." + AuthMode.USER_PASSWORD.name()), I18n.t("config.signer.authMode." + AuthMode.KEY_COUNTERKEY.name())}));
        // A stored mode with ordinal n selects index n + 1, e.g. ordinal 1 selects index 2; a null
        // mode selects the blank entry at index 0.
        cmbSignerAuthMode.setSelectedIndex(AppPreferences.getSignerAuthMode() == null ? 0 : AppPreferences.getSignerAuthMode().ordinal() + 1);
        txtSignerUsername = addRow(signer, "config.signer.username", new JTextField(StringUtils.defaultString(AppPreferences.getSignerUsername()), 30));
        txtSignerPassword = addRow(signer, "config.signer.password", new JPasswordField(StringUtils.defaultString(AppPreferences.getSignerPassword()), 30));
        txtSignerCounterKey = addRow(signer, "config.signer.counterKey", new JTextField(StringUtils.defaultString(AppPreferences.getSignerCounterKey()), 30));

        JPanel efatura = addTab("config.tab.efatura");
        // Here the label sits in column 0 through addRow and the checkbox text is empty; other
        // tabs put the text on the checkbox instead.
        chkEFaturaEnabled = addRow(efatura, "config.efatura.active", new JCheckBox("", AppPreferences.isEFaturaEnabled()));
        txtEFaturaEndpoint = addRow(efatura, "config.efatura.endpoint", new JTextField(StringUtils.defaultString(AppPreferences.getEFaturaEndpoint()), 30));
        txtEFaturaUsername = addRow(efatura, "config.efatura.username", new JTextField(StringUtils.defaultString(AppPreferences.getEFaturaUsername()), 30));
        txtEFaturaPassword = addRow(efatura, "config.efatura.password", new JPasswordField(StringUtils.defaultString(AppPreferences.getEFaturaPassword()), 30));
        chkEFaturaUploadEnabled = addRow(efatura, "config.efatura.upload.active", new JCheckBox("", AppPreferences.isEFaturaUploadEnabled()));
        txtEFaturaUploadFolder = addRow(efatura, "config.efatura.upload.folder", new JTextField(StringUtils.defaultString(AppPreferences.getEFaturaUploadFolder()), 30));
        chkEFaturaUploadingSubfolders = addRow(efatura, "config.efatura.enterSubfolders", new JCheckBox("", AppPreferences.isEFaturaUploadingSubfolders()));
        // Extensions are edited as one string and save stores the text untrimmed, unlike most text
        // fields.
        txtEFaturaXMLExtensions = addRow(efatura, "config.efatura.xmlExtensionsToSync", new JTextField(AppPreferences.getEFaturaXMLExtensionsToSyncStr(), 30));
        txtEFaturaUploadInterval = addRow(efatura, "config.efatura.upload.interval", new JTextField("" + AppPreferences.getEFaturaUploadInterval(), 6));
        chkEFaturaDownloadEnabled = addRow(efatura, "config.efatura.download.active", new JCheckBox("", AppPreferences.isEFaturaDownloadEnabled()));
        txtEFaturaDownloadFolder = addRow(efatura, "config.efatura.download.folder", new JTextField(StringUtils.defaultString(AppPreferences.getEFaturaDownloadFolder()), 30));
        chkEFaturaDownloadAttachments = addRow(efatura, "config.efatura.downloadAttachmentsActive", new JCheckBox("", AppPreferences.isEFaturaDownloadAttachmentsActive()));
        txtEFaturaDownloadInterval = addRow(efatura, "config.efatura.download.interval", new JTextField("" + AppPreferences.getEFaturaDownloadInterval(), 6));
        // addRow returns the button, so the listener is attached in the same expression. The test
        // uses what is typed now, not the stored values, and takes the certificate checkbox from
        // the origins tab, which may also be unsaved.
        addRow(efatura, null, new JButton(I18n.t("config.efatura.test"))).addActionListener(e -> new TestEFaturaConnectionTask(owner,
                txtEFaturaEndpoint.getText(), txtEFaturaUsername.getText(), new String(txtEFaturaPassword.getPassword()), chkTrustAllSSLCertificates.isSelected()).execute());
        // Opens a modal child dialog over the same owner; setVisible blocks this listener until it
        // closes.
        addRow(efatura, null, new JButton(I18n.t("config.efatura.uploadedFiles.button"))).addActionListener(e -> new UploadedFilesDialog(owner, true).setVisible(true));

        JPanel fdoc = addTab("config.tab.efaturaFuturedoc");
        chkFdocEnabled = addRow(fdoc, null, new JCheckBox(I18n.t("config.efaturaFuturedoc.enabled"), AppPreferences.isEFaturaFuturedocEnabled()));
        txtFdocEFaturaEndpoint = addRow(fdoc, "config.efaturaFuturedoc.efatura.endpoint", new JTextField(StringUtils.defaultString(AppPreferences.getEFaturaFuturedocEFaturaEndpoint()), 30));
        txtFdocEFaturaUsername = addRow(fdoc, "config.efaturaFuturedoc.efatura.username", new JTextField(StringUtils.defaultString(AppPreferences.getEFaturaFuturedocEFaturaUsername()), 30));
        txtFdocEFaturaPassword = addRow(fdoc, "config.efaturaFuturedoc.efatura.password", new JPasswordField(StringUtils.defaultString(AppPreferences.getEFaturaFuturedocEFaturaPassword()), 30));
        // Same pattern as the e-fatura test: endpoint, user and password come from the fields on
        // screen, not from the preferences.
        addRow(fdoc, null, new JButton(I18n.t("config.efaturaFuturedoc.efatura.test"))).addActionListener(e -> new TestEFaturaFdocConnectionTask(owner,
                txtFdocEFaturaEndpoint.getText(), txtFdocEFaturaUsername.getText(), new String(txtFdocEFaturaPassword.getPassword()), chkTrustAllSSLCertificates.isSelected()).execute());
        txtFdocFuturedocEndpoint = addRow(fdoc, "config.efaturaFuturedoc.futuredoc.endpoint", new JTextField(StringUtils.defaultString(AppPreferences.getEFaturaFuturedocFuturedocEndpoint()), 30));
        txtFdocFuturedocUsername = addRow(fdoc, "config.efaturaFuturedoc.futuredoc.username", new JTextField(StringUtils.defaultString(AppPreferences.getEFaturaFuturedocFuturedocUsername()), 30));
        txtFdocFuturedocPassword = addRow(fdoc, "config.efaturaFuturedoc.futuredoc.password", new JPasswordField(StringUtils.defaultString(AppPreferences.getEFaturaFuturedocFuturedocPassword()), 30));
        addRow(fdoc, null, new JButton(I18n.t("config.efaturaFuturedoc.futuredoc.test"))).addActionListener(e -> new TestFuturedocConnectionTask(owner,
                txtFdocFuturedocEndpoint.getText(), txtFdocFuturedocUsername.getText(), new String(txtFdocFuturedocPassword.getPassword()), chkTrustAllSSLCertificates.isSelected()).execute());
        txtFdocInterval = addRow(fdoc, "config.efaturaFuturedoc.interval", new JTextField("" + AppPreferences.getEFaturaFuturedocInterval(), 6));

        JPanel seap = addTab("config.tab.seap");
        chkSeAPActive = addRow(seap, null, new JCheckBox(I18n.t("config.seap.active"), AppPreferences.isSeAPIntegrationActive()));
        txtSeAPEndpoint = addRow(seap, "config.seap.endpoint", new JTextField(StringUtils.defaultString(AppPreferences.getSeAPIntegrationEndpoint()), 30));
        txtSeAPUsername = addRow(seap, "config.seap.username", new JTextField(StringUtils.defaultString(AppPreferences.getSeAPIntegrationUsername()), 30));
        txtSeAPPassword = addRow(seap, "config.seap.password", new JPasswordField(StringUtils.defaultString(AppPreferences.getSeAPIntegrationPassword()), 30));
        // save accepts 0 for this field, while every other numeric field needs at least 1.
        txtSeAPMinutes = addRow(seap, "config.seap.minutes", new JTextField("" + AppPreferences.getSeAPIntegrationMinutesBetweenExecution(), 6));
        addRow(seap, null, new JButton(I18n.t("config.seap.test"))).addActionListener(e -> new TestSeAPConnectionTask(owner,
                txtSeAPEndpoint.getText(), txtSeAPUsername.getText(), new String(txtSeAPPassword.getPassword()), chkTrustAllSSLCertificates.isSelected()).execute());

        JButton cmdOK = new JButton(I18n.t("ok"));
        // The mnemonic is the first character of the translated string, so the key changes with
        // the language; the translation must be non-empty for charAt(0).
        cmdOK.setMnemonic(I18n.t("ok.mnemonic").charAt(0));
        cmdOK.addActionListener(e -> {
            // save returns false after showing an error for an invalid number, so the dialog stays
            // open with the user's edits intact.
            if (save()) {
                dispose();
            }
        });
        JButton cmdCancel = new JButton(I18n.t("cancel"));
        cmdCancel.setMnemonic(I18n.t("cancel.mnemonic").charAt(0));
        // Cancel discards every edit, because controls are read only in save.
        cmdCancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cmdOK);
        buttons.add(cmdCancel);

        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in a field triggers OK and therefore save.
        getRootPane().setDefaultButton(cmdOK);
        // pack runs after every tab exists, so the dialog is sized to fit the largest tab.
        pack();
        Util.centerWindow(this);
    }

    /**
     * Reports whether some dialog was constructed and not yet disposed, across all instances.
     */
    public static boolean isOpen() {
        return open;
    }

    @Override
    public void dispose() {
        // Cleared on every close path: OK after a successful save, Cancel, and the window close
        // button.
        open = false;
        super.dispose();
    }

    /**
     * Returns the inner grid panel, not the wrapper, so addRow adds rows to the GridBagLayout
     * while the tab shows the wrapper.
     */
    private JPanel addTab(String titleKey) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // o painel fica no topo do separador, em vez de esticado
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.add(panel, BorderLayout.NORTH);
        tabs.addTab(I18n.t(titleKey), wrapper);
        return panel;
    }

    /**
     * Acrescenta uma linha ao painel: a etiqueta (se existir) na primeira coluna e o campo na segunda.
     */
    private static <T extends JComponent> T addRow(JPanel panel, String labelKey, T field) {
        GridBagConstraints c = new GridBagConstraints();
        // The row index is the panel's current component count, so every call starts a new row.
        // Example: after one labelled row (2 components) the next row gets gridy 2; the empty
        // gridy 1 has no height, so no gap appears.
        c.gridy = panel.getComponentCount();
        c.insets = new Insets(2, 2, 2, 2);
        // WEST keeps labels and unstretched fields left-aligned inside their cells.
        c.anchor = GridBagConstraints.WEST;
        if (labelKey != null) {
            c.gridx = 0;
            panel.add(new JLabel(I18n.t(labelKey)), c);
        }
        // The field always goes in column 1, even without a label, so unlabelled checkboxes and
        // buttons line up under the other fields; weightx gives column 1 all extra width.
        c.gridx = 1;
        c.weightx = 1;
        // Only text fields, scroll panes and combos stretch; JPasswordField is a JTextField
        // subclass and stretches too, while checkboxes and buttons keep their natural size.
        if (field instanceof JTextField || field instanceof JScrollPane || field instanceof JComboBox) {
            c.fill = GridBagConstraints.HORIZONTAL;
        }
        panel.add(field, c);
        return field;
    }

    /**
     * Número inteiro não inferior a min; caso contrário lança NumberFormatException com o texto do campo.
     */
    private static int parse(JTextField field, int min) {
        // Only 1 to 9 digits pass, so signs, inner spaces and 10-digit values are rejected before
        // Integer.parseInt, keeping the value within int range. Example: " 0 " trims to "0" and
        // matches, but 0 < 1 with min 1, so it throws with message "0".
        String text = field.getText().trim();
        if (!text.matches("\\d{1,9}") || Integer.parseInt(text) < min) {
            // The message is the trimmed text, which save puts into the error dialog.
            throw new NumberFormatException(text);
        }
        return Integer.parseInt(text);
    }

    /**
     * Linhas não vazias de uma caixa de texto.
     */
    private static List<String> lines(JTextArea area) {
        List<String> list = new LinkedList<>();
        // split("\n") leaves a trailing \r on pasted CRLF lines, and the trim below removes it.
        // Example: "a\n\n b \n" gives [a, b].
        for (String line : area.getText().split("\n")) {
            if (!line.trim().isEmpty()) {
                list.add(line.trim());
            }
        }
        return list;
    }

    /**
     * Fingerprint of the stored e-fatura settings: List.toString joins each value's string form,
     * so save detects a change in any listed value by string equality. Only values listed here
     * cause a timer restart.
     */
    private static String efaturaSettings() {
        return Arrays.asList(AppPreferences.isEFaturaEnabled(), AppPreferences.getEFaturaEndpoint(), AppPreferences.getEFaturaUsername(),
                AppPreferences.getEFaturaPassword(), AppPreferences.isEFaturaUploadEnabled(), AppPreferences.getEFaturaUploadFolder(),
                AppPreferences.getEFaturaXMLExtensionsToSyncStr(), AppPreferences.getEFaturaUploadInterval(), AppPreferences.isEFaturaDownloadEnabled(),
                AppPreferences.getEFaturaDownloadFolder(), AppPreferences.getEFaturaDownloadInterval()).toString();
    }

    /**
     * Same fingerprint for the settings behind the combined timer that fdocChanged controls.
     */
    private static String efaturaFuturedocSettings() {
        return Arrays.asList(AppPreferences.isEFaturaFuturedocEnabled(), AppPreferences.getEFaturaFuturedocEFaturaEndpoint(),
                AppPreferences.getEFaturaFuturedocEFaturaUsername(), AppPreferences.getEFaturaFuturedocEFaturaPassword(),
                AppPreferences.getEFaturaFuturedocFuturedocEndpoint(), AppPreferences.getEFaturaFuturedocFuturedocUsername(),
                AppPreferences.getEFaturaFuturedocFuturedocPassword(), AppPreferences.getEFaturaFuturedocInterval()).toString();
    }

    private static String seapSettings() {
        return Arrays.asList(AppPreferences.isSeAPIntegrationActive(), AppPreferences.getSeAPIntegrationEndpoint(), AppPreferences.getSeAPIntegrationUsername(),
                AppPreferences.getSeAPIntegrationPassword(), AppPreferences.getSeAPIntegrationMinutesBetweenExecution()).toString();
    }

    /**
     * Option and interval only; auto-start is applied directly in save, not through this timer.
     */
    private static String updateSettings() {
        return Arrays.asList(AppPreferences.getAutoUpdateOption(), AppPreferences.getUpdateCheckInterval()).toString();
    }

    /**
     * Grava as definições. Devolve false (sem gravar nada) se algum número for inválido.
     */
    private boolean save() {
        // Declared before the try so they are definitely assigned when the catch has not returned.
        int serverPort, updateCheckInterval, uploadInterval, downloadInterval, fdocInterval, seapMinutes;
        // All six numbers are parsed before any setter runs, so one bad field aborts save with
        // nothing stored. Port and intervals need at least 1, seapMinutes at least 0.
        try {
            serverPort = parse(txtServerPort, 1);
            updateCheckInterval = parse(txtUpdateCheckInterval, 1);
            uploadInterval = parse(txtEFaturaUploadInterval, 1);
            downloadInterval = parse(txtEFaturaDownloadInterval, 1);
            fdocInterval = parse(txtFdocInterval, 1);
            seapMinutes = parse(txtSeAPMinutes, 0);
        } catch (NumberFormatException ex) {
            // Only the first invalid field is reported, because parsing stops at the first
            // exception.
            Util.showErrorMessage(this, I18n.t("config.invalidNumber", ex.getMessage()));
            return false;
        }

        // Snapshots of the stored values before any setter runs; compared after sync to decide
        // which timers to restart.
        String efaturaBefore = efaturaSettings();
        String fdocBefore = efaturaFuturedocSettings();
        String seapBefore = seapSettings();
        String updateBefore = updateSettings();

        AppPreferences.setServerPort(serverPort);
        // Index back to the 1-based option: index 0 stores 1.
        AppPreferences.setAutoUpdateOption(cmbAutoUpdateOption.getSelectedIndex() + 1);
        AppPreferences.setUpdateCheckInterval(updateCheckInterval);
        AppPreferences.setPteidlibjJarPath(txtPteidlibjJarPath.getText().trim());
        AppPreferences.setIEPath(txtIEPath.getText().trim());
        if (chkDebugMddTestPages != null) {
            AppPreferences.setDebugMddTestPagesEnabled(chkDebugMddTestPages.isSelected());
        }

        for (Map.Entry<String, JCheckBox> entry : chkMethods.entrySet()) {
            AppPreferences.setMethodEnabled(entry.getKey(), entry.getValue().isSelected());
        }
        // Replaces the whole list; an empty area stores an empty list.
        AppPreferences.setAllowedPrograms(lines(txtAllowedPrograms));

        AppPreferences.setAllOriginsAllowed(chkAllOriginsAllowed.isSelected());
        AppPreferences.setAllowedOrigins(lines(txtAllowedOrigins));
        AppPreferences.setTrustAllSSLCertificates(chkTrustAllSSLCertificates.isSelected());

        AppPreferences.setSignerEnabled(chkSignerEnabled.isSelected());
        AppPreferences.setSignerEndpoint(txtSignerEndpoint.getText().trim());
        // o índice 0 só existe enquanto o modo não está definido
        if (cmbSignerAuthMode.getSelectedIndex() > 0) {
            AppPreferences.setSignerAuthMode(AuthMode.values()[cmbSignerAuthMode.getSelectedIndex() - 1]);
        }
        AppPreferences.setSignerUsername(txtSignerUsername.getText().trim());
        // Passwords are stored untrimmed, so leading and trailing spaces are kept.
        AppPreferences.setSignerPassword(new String(txtSignerPassword.getPassword()));
        AppPreferences.setSignerCounterKey(txtSignerCounterKey.getText().trim());

        AppPreferences.setEFaturaEnabled(chkEFaturaEnabled.isSelected());
        AppPreferences.setEFaturaEndpoint(txtEFaturaEndpoint.getText().trim());
        AppPreferences.setEFaturaUsername(txtEFaturaUsername.getText().trim());
        AppPreferences.setEFaturaPassword(new String(txtEFaturaPassword.getPassword()));
        AppPreferences.setEFaturaUploadEnabled(chkEFaturaUploadEnabled.isSelected());
        AppPreferences.setEFaturaUploadFolder(txtEFaturaUploadFolder.getText().trim());
        AppPreferences.setEFaturaUploadingSubFolders(chkEFaturaUploadingSubfolders.isSelected());
        AppPreferences.setEFaturaXMLExtensionsToSync(txtEFaturaXMLExtensions.getText());
        AppPreferences.setEFaturaUploadInterval(uploadInterval);
        AppPreferences.setEFaturaDownloadEnabled(chkEFaturaDownloadEnabled.isSelected());
        AppPreferences.setEFaturaDownloadFolder(txtEFaturaDownloadFolder.getText().trim());
        AppPreferences.setEFaturaDownloadAttachments(chkEFaturaDownloadAttachments.isSelected());
        AppPreferences.setEFaturaDownloadInterval(downloadInterval);

        AppPreferences.setEFaturaFuturedocEnabled(chkFdocEnabled.isSelected());
        AppPreferences.setEFaturaFuturedocEFaturaEndpoint(txtFdocEFaturaEndpoint.getText().trim());
        AppPreferences.setEFaturaFuturedocEFaturaUsername(txtFdocEFaturaUsername.getText().trim());
        AppPreferences.setEFaturaFuturedocEFaturaPassword(new String(txtFdocEFaturaPassword.getPassword()));
        AppPreferences.setEFaturaFuturedocFuturedocEndpoint(txtFdocFuturedocEndpoint.getText().trim());
        AppPreferences.setEFaturaFuturedocFuturedocUsername(txtFdocFuturedocUsername.getText().trim());
        AppPreferences.setEFaturaFuturedocFuturedocPassword(new String(txtFdocFuturedocPassword.getPassword()));
        AppPreferences.setEFaturaFuturedocInterval(fdocInterval);

        AppPreferences.setSeAPIntegrationActive(chkSeAPActive.isSelected());
        AppPreferences.setSeAPIntegrationEndpoint(txtSeAPEndpoint.getText().trim());
        AppPreferences.setSeAPIntegrationUsername(txtSeAPUsername.getText().trim());
        AppPreferences.setSeAPIntegrationPassword(new String(txtSeAPPassword.getPassword()));
        AppPreferences.setSeAPIntegrationMinutesBetweenExecution(seapMinutes);

        // Runs after every setter and before the tray and timer steps below, which read the new
        // values back from AppPreferences.
        AppPreferences.sync();

        // Acts only when the box differs from the real state, so saving without touching it never
        // calls enable or disable.
        if (chkAutoStart.isSelected() != ANOProcess.isAutoStartEnabled()) {
            if (chkAutoStart.isSelected()) {
                ANOProcess.enableAutoStart();
            } else {
                ANOProcess.disableAutoStart();
            }
        }

        // os itens da bandeja seguem as novas definições, como no arranque do TrayIcon
        ANOProcess.getTrayIcon().getExecEFaturaItem().setEnabled(AppPreferences.isEFaturaEnabledAndConfigured());
        // Both tray items are re-evaluated from the just-written preferences, so a newly
        // configured integration becomes clickable at once.
        ANOProcess.getTrayIcon().getExecEFaturaFuturedocItem().setEnabled(AppPreferences.isEFaturaFuturedocEnabledAndConfigured());

        // Each flag compares the old snapshot with a fresh one of the saved values; computed here,
        // before the thread starts, and final so the lambda can capture them.
        final boolean efaturaChanged = !efaturaBefore.equals(efaturaSettings());
        final boolean fdocChanged = !fdocBefore.equals(efaturaFuturedocSettings());
        final boolean seapChanged = !seapBefore.equals(seapSettings());
        final boolean updateChanged = !updateBefore.equals(updateSettings());
        // reiniciar as tarefas noutra thread: parar espera pelo fim de uma execução em curso
        new Thread(() -> {
            // as tarefas de integração só correm com o servidor ligado (ver WebServiceServer.start)
            boolean serverRunning = ANOProcess.getServer().isRunning();
            // A timer is stopped and restarted only when its settings changed and the server is
            // running; if the integration is now disabled or incomplete it stays stopped. With the
            // server off, none of the three integration timers is touched here.
            if (efaturaChanged && serverRunning) {
                EFaturaIntegration.stopEFaturaTimer();
                if (AppPreferences.isEFaturaEnabledAndConfigured()) {
                    EFaturaIntegration.startEFaturaTimer();
                }
            }
            if (fdocChanged && serverRunning) {
                EFaturaFuturedocIntegration.stopEFaturaFuturedocTimer();
                if (AppPreferences.isEFaturaFuturedocEnabledAndConfigured()) {
                    EFaturaFuturedocIntegration.startEFaturaFuturedocTimer();
                }
            }
            if (seapChanged && serverRunning) {
                SeAPIntegration.stopSeAPTimer();
                // Both the active flag and full configuration are needed to start again.
                if (AppPreferences.isSeAPIntegrationActive() && AppPreferences.isSeAPIntegrationTotallyConfigured()) {
                    SeAPIntegration.startSeAPTimer();
                }
            }
            // The update timer does not depend on the server; it restarts unless auto-update is
            // unsupported or the manual option is selected.
            if (updateChanged) {
                Updater.stopUpdateCheckTimer();
                if (Updater.isAutoUpdateSupported() && AppPreferences.getAutoUpdateOption() != Updater.UPDATE_MANUAL_OPTION) {
                    Updater.startUpdateCheckTimer();
                }
            }
        }).start();

        // Returns once the thread has started, so the dialog closes without waiting for the timers
        // to restart.
        return true;
    }

}

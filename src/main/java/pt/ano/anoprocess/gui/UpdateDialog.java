/*
 * A modal prompt that offers a newer release and records the user's answer. The constructor builds
 * the dialog and localizes its buttons. show(Properties, String) then stores the release data,
 * fills in the message and blocks until the dialog is disposed. Every exit (Install, Download, Not
 * now or closing the window) adds the new version in upper case to Updater's ignored versions
 * before disposing. Install hands the stored properties to Updater.installUpdate on a separate
 * thread, while Download calls Updater.downloadUpdate on the event thread.
 */
package pt.ano.anoprocess.gui;

import java.util.Properties;

import pt.ano.anoprocess.ANOProcess;
import pt.ano.anoprocess.Updater;

public class UpdateDialog extends javax.swing.JDialog {

    /**
     * Release data passed unchanged to Updater on Install or Download; it is null until
     * show(Properties, String) runs.
     */
    private Properties versionProperties;
    /**
     * Every handler calls toUpperCase on this value, so it must be set through show(Properties,
     * String) before any button or close event fires.
     */
    private String newVersion;
    
    /** Creates new form UpdateDialog */
    public UpdateDialog(java.awt.Frame parent) {
        // Passing true makes the dialog modal, so the show call below blocks its caller until
        // dispose.
        super(parent, true);
        initComponents();

        // Localized labels replace the designer defaults; each mnemonic key must translate to a
        // non-empty string because its first character is taken.
        cmdInstall.setText(I18n.t("updater.newVersion.install"));
        cmdInstall.setMnemonic(I18n.t("updater.newVersion.install.mnemonic").charAt(0));
        
        cmdDownload.setText(I18n.t("updater.newVersion.download"));
        cmdDownload.setMnemonic(I18n.t("updater.newVersion.download.mnemonic").charAt(0));
        
        cmdNo.setText(I18n.t("updater.newVersion.notNow"));
        cmdNo.setMnemonic(I18n.t("updater.newVersion.notNow.mnemonic").charAt(0));
        
        // Install is clickable only when Updater reports both that auto-update is supported and
        // that it can install; otherwise only Download and Not now act.
        cmdInstall.setEnabled(Updater.isAutoUpdateSupported() && Updater.canInstallAutoUpdates());
        
        Util.centerWindow(this);
    }

    /**
     * The fields are set first because the handlers read them once the modal show below starts
     * dispatching events.
     */
    public void show(Properties versionProperties, String newVersion) {
        this.versionProperties = versionProperties;
        this.newVersion = newVersion;

        // The html tags make the JLabel render the text as HTML, so a long message can wrap; the
        // message gets the new version and the running APP_VERSION as arguments.
        lblMessage.setText("<html>" + I18n.t("updater.newVersion.message", newVersion, ANOProcess.APP_VERSION) + "</html>");
        
        super.show();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblMessage = new javax.swing.JLabel();
        cmdInstall = new javax.swing.JButton();
        cmdDownload = new javax.swing.JButton();
        cmdNo = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();

        // Closing does nothing by itself; formWindowClosing records the version and disposes
        // instead.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(ANOProcess.APP_NAME);
        setModal(true);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        lblMessage.setText("Message");
        lblMessage.setVerticalAlignment(javax.swing.SwingConstants.TOP);

        cmdInstall.setText("Install");
        cmdInstall.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdInstallActionPerformed(evt);
            }
        });

        cmdDownload.setText("Download");
        cmdDownload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdDownloadActionPerformed(evt);
            }
        });

        cmdNo.setText("Not now");
        cmdNo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdNoActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The stretchable 0-to-113 gap pushes the three buttons to the right edge, below the label
        // and separator.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblMessage, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jSeparator1, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 113, Short.MAX_VALUE)
                        .addComponent(cmdInstall)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cmdDownload)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cmdNo)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblMessage, javax.swing.GroupLayout.DEFAULT_SIZE, 63, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cmdNo)
                    .addComponent(cmdDownload)
                    .addComponent(cmdInstall))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // Closing counts like Not now: the version is stored in upper case, e.g. "1.2.0-beta"
        // becomes "1.2.0-BETA".
        Updater.getIgnoredVersions().add(newVersion.toUpperCase());
        dispose();
    }//GEN-LAST:event_formWindowClosing

    private void cmdInstallActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmdInstallActionPerformed
        Updater.getIgnoredVersions().add(newVersion.toUpperCase());
        // The prompt is hidden before the install starts, so it is gone while the update runs.
        setVisible(false);
        // installUpdate runs on its own thread, leaving the event thread free; dispose follows at
        // once without waiting for the install.
        new Thread(() -> Updater.installUpdate(versionProperties)).start();
        dispose();
    }//GEN-LAST:event_cmdInstallActionPerformed

    private void cmdDownloadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmdDownloadActionPerformed
        Updater.getIgnoredVersions().add(newVersion.toUpperCase());
        setVisible(false);
        // Unlike Install, this call runs on the event thread, so dispose happens only after
        // downloadUpdate returns.
        Updater.downloadUpdate(versionProperties);
        dispose();
    }//GEN-LAST:event_cmdDownloadActionPerformed

    private void cmdNoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmdNoActionPerformed
        // Declining still records the version as ignored.
        Updater.getIgnoredVersions().add(newVersion.toUpperCase());
        dispose();
    }//GEN-LAST:event_cmdNoActionPerformed

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton cmdDownload;
    private javax.swing.JButton cmdInstall;
    private javax.swing.JButton cmdNo;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JLabel lblMessage;
    // End of variables declaration//GEN-END:variables

}

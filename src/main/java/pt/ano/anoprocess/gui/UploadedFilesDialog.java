/*
 * A dialog that lists the upload history read through EFaturaIntegration, with a second tab
 * holding localized error-code text. The constructor localizes the labels, loads the records and
 * reverses their order. It adds one read-only row for each record whose state is not "IGUAL". If
 * loading fails, the error is reported and the table stays empty. OK, Enter or closing the window
 * disposes the dialog.
 */
package pt.ano.anoprocess.gui;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.EFaturaIntegration;

public class UploadedFilesDialog extends javax.swing.JDialog {

    private final Logger log = Logger.getLogger(getClass());
    
    /**
     * The table's own DefaultTableModel, captured after initComponents; rows are added to it only
     * in the constructor.
     */
    private final DefaultTableModel uploadedFilesModel;
    
    /** Creates new form UploadedFilesDialog */
    public UploadedFilesDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        
        cmdOK.setText(I18n.t("ok"));
        cmdOK.setMnemonic(I18n.t("ok.mnemonic").charAt(0));
        
        // Tab titles are set by index, so they depend on the order of addTab calls in
        // initComponents: 0 is the table and 1 is the error-code label.
        tabs.setTitleAt(0, I18n.t("config.efatura.uploadedFiles.uploadedFiles"));
        
        // These header values replace the designer names Result, Date and File by column position.
        tblUploadedFiles.getColumnModel().getColumn(0).setHeaderValue(I18n.t("config.efatura.uploadedFiles.result"));
        tblUploadedFiles.getColumnModel().getColumn(1).setHeaderValue(I18n.t("config.efatura.uploadedFiles.date"));
        tblUploadedFiles.getColumnModel().getColumn(2).setHeaderValue(I18n.t("config.efatura.uploadedFiles.file"));
        
        tabs.setTitleAt(1, I18n.t("config.efatura.uploadedFiles.errorCodes"));
        lblErrors.setText(I18n.t("config.efatura.uploadedFiles.errorCodes.text"));
        
        List<EFaturaIntegration.UploadedFile> uploadedFiles;
        try {
            uploadedFiles = EFaturaIntegration.loadUploadedFile();
            // After the reversal, the last loaded record appears on the first row.
            Collections.reverse(uploadedFiles);
        } catch (Exception ex) {
            // On any exception the user sees the message and stack trace, and the empty list lets
            // the loop below run, so the dialog still opens.
            Util.showErrorMessageWithStackTrace(I18n.t("error.efatura.loadingUploadedFiles", ex.getMessage()), ex);
            uploadedFiles = new LinkedList<EFaturaIntegration.UploadedFile>();
        }
        // The cast holds because initComponents installs a DefaultTableModel subclass.
        uploadedFilesModel = (DefaultTableModel) tblUploadedFiles.getModel();
        for (EFaturaIntegration.UploadedFile file : uploadedFiles) {
            // Records in state "IGUAL" are skipped; because the constant comes first, a null state
            // is kept and shown rather than throwing.
            if (!"IGUAL".equals(file.getState())) {
                // The Result cell joins state and code; for example, state S with code 12 gives "S
                // (12)".
                uploadedFilesModel.addRow(new Object[]{file.getState()+" ("+file.getCode()+")",
                            file.getDate(), file.getFileName()});
            }
        }

        // Pressing Enter anywhere in the dialog triggers OK.
        getRootPane().setDefaultButton(cmdOK);
        Util.centerWindow(this);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        tabs = new javax.swing.JTabbedPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        tblUploadedFiles = new javax.swing.JTable();
        jScrollPane2 = new javax.swing.JScrollPane();
        lblErrors = new javax.swing.JLabel();
        cmdOK = new javax.swing.JButton();

        // Closing disposes directly, with nothing recorded.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(I18n.t("config.efatura.uploadedFiles.dialog.title"));
        // pack starts the window at 700 by 500, and it cannot shrink below 500 by 400.
        setMinimumSize(new java.awt.Dimension(500, 400));
        setPreferredSize(new java.awt.Dimension(700, 500));

        tblUploadedFiles.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Result", "Date", "File"
            }
        ) {
            // Every column is typed String and no cell is editable, so the table is view-only.
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        tblUploadedFiles.getTableHeader().setReorderingAllowed(false);
        jScrollPane1.setViewportView(tblUploadedFiles);
        // The Result and Date columns are pinned to 80 and 150 pixels, so only the File column
        // grows when the dialog widens.
        if (tblUploadedFiles.getColumnModel().getColumnCount() > 0) {
            tblUploadedFiles.getColumnModel().getColumn(0).setMinWidth(80);
            tblUploadedFiles.getColumnModel().getColumn(0).setPreferredWidth(80);
            tblUploadedFiles.getColumnModel().getColumn(0).setMaxWidth(80);
            tblUploadedFiles.getColumnModel().getColumn(1).setMinWidth(150);
            tblUploadedFiles.getColumnModel().getColumn(1).setPreferredWidth(150);
            tblUploadedFiles.getColumnModel().getColumn(1).setMaxWidth(150);
        }

        tabs.addTab("Uploaded files", jScrollPane1);

        lblErrors.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jScrollPane2.setViewportView(lblErrors);

        tabs.addTab("Error codes", jScrollPane2);

        cmdOK.setText("OK");
        cmdOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdOKActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The stretchable 0-to-524 gap keeps OK at the right, under the tabs.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 524, Short.MAX_VALUE)
                        .addComponent(cmdOK))
                    .addComponent(tabs))
                .addContainerGap())
        );
        // The tabs start at a preferred height of 251 and take any extra vertical space.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tabs, javax.swing.GroupLayout.DEFAULT_SIZE, 251, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cmdOK)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * OK only disposes, since the dialog changes nothing that needs saving.
     */
    private void cmdOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmdOKActionPerformed
        dispose();
    }//GEN-LAST:event_cmdOKActionPerformed

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton cmdOK;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JLabel lblErrors;
    private javax.swing.JTabbedPane tabs;
    private javax.swing.JTable tblUploadedFiles;
    // End of variables declaration//GEN-END:variables

}

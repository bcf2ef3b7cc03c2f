/*
 * Modal Swing dialog that reports a failure. It shows an HTML-wrapped message above a read-only,
 * scrollable text area that holds the full stack trace of a Throwable. Its two buttons copy that
 * trace to the system clipboard or dismiss the dialog. The constructor builds the layout through
 * initComponents and then overwrites the button captions with translated texts from I18n, so
 * initComponents must run first. Callers construct the dialog and then call show(message,
 * exception), which fills both areas and blocks until OK or the window close disposes the dialog.
 */
package pt.ano.anoprocess.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.exception.ExceptionUtils;

import pt.ano.anoprocess.ANOProcess;

/**
 * Diálogo de erro. Mostra o stacktrace.
 *
 */
public class ErrorDialog extends JDialog {

    private JButton cmdCopyToClipboard;
    private JButton cmdOK;
    private JLabel lblImage;
    private JLabel lblMessage;
    private JPanel pnlBottom;
    private JPanel pnlError;
    private JPanel pnlImage;
    private JScrollPane pnlScroll;
    private JPanel pnlWindow;
    private JTextArea txtStackTrace;

    /**
     * Passing true makes the dialog modal to parent. Centering comes after initComponents because
     * pack() there has already fixed the size from the 800x500 preferred size.
     */
    public ErrorDialog(java.awt.Frame parent) {
        super(parent, true);
        initComponents();

        // traduções
        cmdOK.setText(I18n.t("ok"));
        // Only the first character of each translated mnemonic is used. A missing key yields
        // "???key???" from I18n.t, so the mnemonic then becomes '?'.
        cmdOK.setMnemonic(I18n.t("ok.mnemonic").charAt(0));
        cmdCopyToClipboard.setText(I18n.t("error.copyToClipboard"));
        cmdCopyToClipboard.setMnemonic(I18n.t("error.copyToClipboard.mnemonic").charAt(0));

        txtStackTrace.setEditable(false);

        // A look-and-feel without an OptionPane error icon returns null here, which leaves the
        // image label empty.
        Icon errorIcon = UIManager.getIcon("OptionPane.errorIcon");
        if (errorIcon != null) {
            lblImage.setIcon(errorIcon);
        }

        Util.centerWindow(this);

        Util.setWindowIcon(this);
    }

    public void show(String message, Throwable exception) {
        // The label renders the message as HTML, so markup inside message is interpreted rather
        // than shown literally.
        lblMessage.setText("<html>" + message + "</html>");
        // The stack trace text already begins with the exception's class and message.
        txtStackTrace.setText(ExceptionUtils.getStackTrace(exception));
        // Moving the caret to the start scrolls the view to the first line of the trace instead of
        // its end after setText.
        txtStackTrace.setCaretPosition(0);

        // The dialog is modal, so this call returns only after the dialog is hidden or disposed.
        super.show();
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
        pnlWindow = new JPanel();
        pnlImage = new JPanel();
        lblImage = new JLabel();
        pnlError = new JPanel();
        lblMessage = new JLabel();
        pnlScroll = new JScrollPane();
        txtStackTrace = new JTextArea();
        pnlBottom = new JPanel();
        cmdCopyToClipboard = new JButton();
        cmdOK = new JButton();

        // Closing the window disposes the dialog, the same as pressing OK.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(ANOProcess.APP_NAME);
        setMinimumSize(new Dimension(400, 300));
        setPreferredSize(new Dimension(800, 500));

        pnlWindow.setLayout(new BorderLayout());

        pnlImage.setLayout(new BoxLayout(pnlImage, BoxLayout.PAGE_AXIS));

        lblImage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 5));
        pnlImage.add(lblImage);

        pnlWindow.add(pnlImage, BorderLayout.WEST);

        pnlError.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        pnlError.setLayout(new BorderLayout());

        lblMessage.setText("Message");
        lblMessage.setVerticalAlignment(SwingConstants.TOP);
        lblMessage.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        pnlError.add(lblMessage, BorderLayout.NORTH);

        txtStackTrace.setColumns(20);
        txtStackTrace.setRows(5);
        pnlScroll.setViewportView(txtStackTrace);

        pnlError.add(pnlScroll, BorderLayout.CENTER);

        pnlWindow.add(pnlError, BorderLayout.CENTER);

        getContentPane().add(pnlWindow, BorderLayout.CENTER);

        pnlBottom.setLayout(new FlowLayout(FlowLayout.RIGHT));

        // These captions are placeholders; the constructor replaces them with translations after
        // initComponents returns.
        cmdCopyToClipboard.setText("Copy to clipboard");
        cmdCopyToClipboard.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmdCopyToClipboardActionPerformed(evt);
            }
        });
        pnlBottom.add(cmdCopyToClipboard);

        cmdOK.setText("OK");
        cmdOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmdOKActionPerformed(evt);
            }
        });
        pnlBottom.add(cmdOK);

        getContentPane().add(pnlBottom, BorderLayout.SOUTH);

        pack();
    }

    private void cmdOKActionPerformed(ActionEvent evt) {
        this.dispose();
    }

    private void cmdCopyToClipboardActionPerformed(ActionEvent evt) {
        // Copies the whole trace text, including its leading exception line, not just a selection.
        // Passing null as owner means nothing is notified when the clipboard content is later
        // replaced.
        StringSelection selections = new StringSelection(txtStackTrace.getText());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selections, null);
    }
    // </editor-fold>
}

/*
 * Modal dialog showing a message and a progress bar for a running task, with an optional
 * Cancelable that the window close button can trigger. The bar starts indeterminate; callers
 * switch it with setIndeterminate and then drive it with setMaximum and setValue. Messages are
 * stored wrapped in HTML, and getMessage strips that wrapper again. The close button never closes
 * the dialog itself; it only asks to cancel, so the dialog must be disposed by the code that shows
 * it.
 */
package pt.ano.anoprocess.gui;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import pt.ano.anoprocess.ANOProcess;
import pt.ano.anoprocess.tasks.Cancelable;

/**
 * Diálogo modal com indicação do progresso de uma qualquer tarefa. Permite cancelar a tarefa (se existente).
 *
 */
public class ProgressDialog extends JDialog {

    /**
     * Null until setCancelable is called; while it is null, closing the window shows an error
     * instead of offering cancellation.
     */
    private Cancelable cancelable;

    private JProgressBar progressBar;
    private JLabel progressMessage;


    public ProgressDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();

        // Replaces the placeholder text set in initComponents with the translated default.
        setMessage(I18n.t("task.cancel.executing"));

        if (parent != null) {
            // centrar no frame
            setLocationRelativeTo(parent);
        } else {
            Util.centerWindow(this);
        }
    }

    private void initComponents() {
        progressBar = new JProgressBar();
        progressMessage = new JLabel();

        // Closing is handled only by formWindowClosing, so the window close button never dismisses
        // the dialog directly.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(ANOProcess.APP_NAME);
        setModal(true);
        setResizable(false);
        setType(Window.Type.UTILITY);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        progressBar.setIndeterminate(true);

        progressMessage.setText("<html>Executing...</html>");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // DEFAULT_SIZE and Short.MAX_VALUE let the bar grow with the window width, starting from 388.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(progressMessage).addComponent(progressBar, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 388, Short.MAX_VALUE)).addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(progressMessage, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        pack();
    }

    private void formWindowClosing(WindowEvent evt) {
        // permitir o cancelamento, caso seja possível
        if (cancelable != null) {
            // On YES the task is asked to cancel, and the dialog switches to an indeterminate bar
            // with a cancelling message. The dialog stays open until something disposes it. Any
            // other answer leaves everything unchanged.
            if (Util.confirm(this, I18n.t("task.cancel.confirm"),
                    I18n.t("task.cancel.confirm.yes"), I18n.t("task.cancel.confirm.no")) == JOptionPane.YES_OPTION) {
                // cancelar o processo
                cancelable.onCancel();
                setIndeterminate(true);
                setMessage(I18n.t("task.cancel.cancelling"));
            }
        } else {
            Util.showErrorMessage(this, I18n.t("task.cancel.cannot"));
        }
    }

    public void setCancelable(Cancelable cancelable) {
        this.cancelable = cancelable;
    }

    public String getMessage() {
        String message = progressMessage.getText();

        // remover os elementos html antes de devolver a mensagem.
        if (message.startsWith("<html>") && message.endsWith("</html>")) {
            // Strips the 6-character "<html>" prefix and the 7-character "</html>" suffix. For
            // example, "<html>Abc</html>" has length 16, giving substring(6, 9) = "Abc".
            message = message.substring(6, message.length() - 7);
        }

        return message;
    }

    public void setMessage(String message) {
        // A message that already starts with <html> is kept as is; a null message throws
        // NullPointerException here.
        if (!message.startsWith("<html>")) {
            message = "<html>" + message + "</html>";
        }

        progressMessage.setText(message);
    }


    public boolean isIndeterminate() {
        return progressBar.isIndeterminate();
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
        // The percentage string is painted only in determinate mode, where value against maximum
        // is meaningful.
        progressBar.setStringPainted(!indeterminate);
    }

    public int getMaximum() {
        return progressBar.getMaximum();
    }

    public void setMaximum(int maximum) {
        progressBar.setMaximum(maximum);
    }

    public int getValue() {
        return progressBar.getValue();
    }

    public void setValue(int value) {
        progressBar.setValue(value);
    }

}

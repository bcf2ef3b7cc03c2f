/*
 * Empty modal dialog that is shown briefly to pull keyboard focus to the application. show()
 * pushes it on top and requests focus before blocking. Once the window opens, a background thread
 * taps Shift through Robot, waits 200 ms and disposes the dialog, which ends the blocking show().
 */
package pt.ano.anoprocess.gui;

import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

import pt.ano.anoprocess.ANOProcess;

public class FocusDialog extends JDialog {

    public FocusDialog(Frame parent) {
        super(parent, true);

        setTitle(ANOProcess.APP_NAME);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        pack();
    }

    @Override
    public void show() {
        this.setAlwaysOnTop(true);
        this.toFront();
        this.requestFocus();
        super.show();
    }


    private void formWindowOpened(WindowEvent evt) {
        // The work runs off the event thread so the sleep does not freeze the UI. A caught
        // exception, such as Robot being unavailable or an interrupt, is ignored and dispose still
        // runs, releasing the modal show().
        new Thread(() -> {
            try {
                // simular uma tecla para que a janela fique com o foco
                if (isActive() && isFocused()) {
                    Robot robot = new Robot();
                    robot.keyPress(KeyEvent.VK_SHIFT);
                    robot.keyRelease(KeyEvent.VK_SHIFT);
                }
                Thread.sleep(200);
            } catch (Exception e) {
                // empty
            }

            dispose();
        }).start();
    }

}

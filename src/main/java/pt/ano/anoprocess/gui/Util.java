package pt.ano.anoprocess.gui;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

import pt.ano.anoprocess.ANOProcess;
import pt.ano.anoprocess.exceptions.InvalidFileExtensionException;
import pt.ano.anoprocess.rest.RetrofitClient;
import pt.ano.anoprocess.rest.SeAPProxy;

/**
 * Collection of utility methods, mainly related to displaying GUI messages and dialogs.
 */
public class Util {

    /**
     * Let it be the logger for this class.
     */
    private static final Logger log = Logger.getLogger(Util.class);

    /**
     * Private constructor.
     */
    private Util() {
    }

    /**
     * Displays a standard information-message dialog box with the specified message.
     * 
     * @param message the Object message.
     * @see #showMessage(Component, String, int, String)
     */
    public static void showMessage(String message) {
        showMessage(null, message, JOptionPane.INFORMATION_MESSAGE, null);
    }

    /**
     * Displays a standard information-message dialog box with the specified message.
     * 
     * @param parentComponent determines the Frame in which the dialog is displayed; if null, or if the
     *            parentComponent has no Frame, a default Frame is used.
     * @param message the Object message.
     * @see #showMessage(Component, String, int, String)
     */
    public static void showMessage(Component parentComponent, String message) {
        showMessage(parentComponent, message, JOptionPane.INFORMATION_MESSAGE, null);
    }

    /**
     * Displays a standard information-message dialog box with the specified message.
     * 
     * @param message the Object message.
     * @param iconRelPath the icon path relative to "resources" folder (see explanation at /
     *            getClass().getResource).
     * @see #showMessage(Component, String, int, String)
     */
    public static void showMessage(String message, String iconRelPath) {
        showMessage(null, message, JOptionPane.INFORMATION_MESSAGE, iconRelPath);
    }

    /**
     * Displays a standard information-message dialog box with the specified message.
     * 
     * @param parentComponent determines the Frame in which the dialog is displayed; if null, or if the
     *            parentComponent has no Frame, a default Frame is used.
     * @param message the Object message.
     * @param iconRelPath the icon path relative to "resources" folder (see explanation at /
     *            getClass().getResource).
     * @see #showMessage(Component, String, int, String)
     */
    public static void showMessage(Component parentComponent, String message, String iconRelPath) {
        showMessage(parentComponent, message, JOptionPane.INFORMATION_MESSAGE, iconRelPath);
    }

    /**
     * Displays a warning message dialog box with the specified message.
     * 
     * @param message the Object message.
     */
    public static void showWarningMessage(String message) {
        showMessage(null, message, JOptionPane.WARNING_MESSAGE, null);
    }

    /**
     * Displays a warning message dialog box with the specified message.
     * 
     * @param parentComponent determines the Frame in which the dialog is displayed; if null, or if the
     *            parentComponent has no Frame, a default Frame is used.
     * @param message the Object message.
     */
    public static void showWarningMessage(Component parentComponent, String message) {
        showMessage(parentComponent, message, JOptionPane.WARNING_MESSAGE, null);
    }

    /**
     * Displays a warning message dialog box with the specified message.
     * 
     * @param message the Object message.
     * @param iconRelPath the icon path relative to "resources" folder (see explanation at /
     *            getClass().getResource).
     * @see #showMessage(Component, String, int, String)
     */
    public static void showWarningMessage(String message, String iconRelPath) {
        showMessage(null, message, JOptionPane.WARNING_MESSAGE, iconRelPath);
    }

    /**
     * Displays a warning message dialog box with the specified message.
     * 
     * @param parentComponent determines the Frame in which the dialog is displayed; if null, or if the
     *            parentComponent has no Frame, a default Frame is used.
     * @param message the Object message.
     * @param iconRelPath the icon path relative to "resources" folder (see explanation at /
     *            getClass().getResource).
     * @see #showMessage(Component, String, int, String)
     */
    public static void showWarningMessage(Component parentComponent, String message, String iconRelPath) {
        showMessage(parentComponent, message, JOptionPane.WARNING_MESSAGE, iconRelPath);
    }

    /**
     * Displays an error message dialog box with the specified message.
     * 
     * @param message the Object message.
     */
    public static void showErrorMessage(String message) {
        showMessage(null, message, JOptionPane.ERROR_MESSAGE, null);
    }

    /**
     * Displays an error message dialog box with the specified message.
     * 
     * @param parentComponent determines the Frame in which the dialog is displayed; if null, or if the
     *            parentComponent has no Frame, a default Frame is used.
     * @param message the Object message.
     */
    public static void showErrorMessage(Component parentComponent, String message) {
        showMessage(parentComponent, message, JOptionPane.ERROR_MESSAGE, null);
    }

    /**
     * Displays an error message dialog box with the specified message.
     * 
     * @param message the Object message.
     * @param iconRelPath the icon path relative to "resources" folder (see explanation at /
     *            getClass().getResource).
     * @see #showMessage(Component, String, int, String)
     */
    public static void showErrorMessage(String message, String iconRelPath) {
        showMessage(null, message, JOptionPane.ERROR_MESSAGE, iconRelPath);
    }

    /**
     * Displays an error message dialog box with the specified message.
     * 
     * @param parentComponent determines the Frame in which the dialog is displayed; if null, or if the
     *            parentComponent has no Frame, a default Frame is used.
     * @param message the Object message.
     * @param iconRelPath the icon path relative to "resources" folder (see explanation at /
     *            getClass().getResource).
     * @see #showMessage(Component, String, int, String)
     */
    public static void showErrorMessage(Component parentComponent, String message, String iconRelPath) {
        showMessage(parentComponent, message, JOptionPane.ERROR_MESSAGE, iconRelPath);
    }

    /**
     * Displays a message dialog with the specified message, the specified message type, and the specified
     * custom icon.
     * 
     * @param parentComponent determines the Frame in which the dialog is displayed; if null, or if the
     *            parentComponent has no Frame, a default Frame is used.
     * @param message the Object message.
     * @param messageType the type of message to be displayed: <code>ERROR_MESSAGE</code>,
     *            <code>INFORMATION_MESSAGE</code>, <code>WARNING_MESSAGE</code>,
     *            <code>QUESTION_MESSAGE</code>, or <code>PLAIN_MESSAGE</code>.
     * @param iconRelPath the icon path relative to "resources" folder (see explanation at /
     *            getClass().getResource).
     */
    public static void showMessage(Component parentComponent, String message, int messageType, String iconRelPath) {
        if (ANOProcess.isGuiDisabled()) {
            return;
        }
        Icon icon = null;
        if (iconRelPath != null) {
            icon = new ImageIcon(Util.class.getResource(iconRelPath));
        }
        if (parentComponent == null) {
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            parentComponent = frame;
        }
        JOptionPane.showMessageDialog(parentComponent, message, ANOProcess.APP_NAME, messageType, icon);
    }

    /**
     * Displays a message notification dialog at the bottom right corner of the default screen.
     * 
     * @param message the Object message.
     * @param encodedPhoto the Person photo associated with this notification.
     * @param url the SeAP URL associated with this notification.
     * @param audienceArrivalId the Audience arrival id associated with this notification.
     */
    public static void showNotificationMessage(String message, String encodedPhoto, String url, String audienceArrivalId) {
        if (ANOProcess.isGuiDisabled()) {
            return;
        }
        JTextArea textArea = new JTextArea(message);
        textArea.setLineWrap(true);
        textArea.setFont(new Font("Verdana", Font.PLAIN, 10));
        textArea.setOpaque(false);
        textArea.setEditable(false);
        JScrollPane scroll = new JScrollPane(textArea);
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
        scroll.setBorder(BorderFactory.createEmptyBorder());
        JOptionPane pane = new JOptionPane(scroll);
        pane.setOptions(new Object[] {createButton(url), createRequestButton(audienceArrivalId)});
        pane.setMessageType(JOptionPane.INFORMATION_MESSAGE);

        if (encodedPhoto != null && !encodedPhoto.isEmpty()) {
            ImageIcon icon = new ImageIcon(Base64.getDecoder().decode(encodedPhoto));
            Image image = icon.getImage(); // transform it
            Image newimg = image.getScaledInstance(90, 90, java.awt.Image.SCALE_SMOOTH); // scale
                                                                                         // it the
                                                                                         // smooth
                                                                                         // way
            icon = new ImageIcon(newimg); // transform it back
            pane.setIcon(icon);
        }

        JDialog dialog = pane.createDialog(null, ANOProcess.APP_NAME);
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice defaultScreen = ge.getDefaultScreenDevice();
        Rectangle rect = defaultScreen.getDefaultConfiguration().getBounds();
        int x = (int) rect.getMaxX() - 300;
        int y = (int) rect.getMaxY() - 220;
        dialog.setLocation(x, y);
        dialog.setBounds(x, y, 300, 180);
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);

    }

    private static JButton createButton(String url) {
        JButton button = new JButton(I18n.t("seap.notification.more.info"));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                    try {
                        desktop.browse(new URL(url).toURI());
                    } catch (IOException | URISyntaxException ex) {
                        showErrorMessageWithStackTrace(I18n.t("error.help.openingBrowser", url), ex);
                    }
                }
            }
        });
        return button;
    }
    
    private static JButton createRequestButton(String audienceArrivalId) {
        JButton button = new JButton(I18n.t("seap.notification.call"));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                JTextArea textArea;
                try {
                    SeAPProxy seAPProxy = RetrofitClient.getSeAPProxy(AppPreferences.getSeAPIntegrationEndpoint(),
                            AppPreferences.getSeAPIntegrationUsername(), AppPreferences.getSeAPIntegrationPassword(),
                            AppPreferences.isTrustAllSSLCertificates());
                    // a resposta de erro do servidor (401, 404, 500...) também é uma falha
                    boolean called = seAPProxy.callEntityToAudience(audienceArrivalId).execute().isSuccessful();
                    textArea = new JTextArea(I18n.t(called ? "seap.notification.call.success" : "seap.notification.call.fail"));
                } catch (IOException ex) {
                    textArea = new JTextArea(I18n.t("seap.notification.call.fail"));
                }
                textArea.setLineWrap(true);
                textArea.setFont(new Font("Verdana", Font.PLAIN, 12));
                textArea.setOpaque(false);
                textArea.setEditable(false);
                JOptionPane pane = new JOptionPane(textArea);
                JDialog dialog = pane.createDialog(null, ANOProcess.APP_NAME);
                dialog.setAlwaysOnTop(true);
                dialog.setVisible(true);
            }
        });
        return button;
    }
    
    /**
     * Displays an input message dialog box with the specified message.
     * 
     * @param message the Object message.
     * @return the user's input, or <code>null</code> meaning the user canceled the input.
     * 
     * @see #showInputDialog(Component, String)
     */
    public static String showInputDialog(String message) {
        return showInputDialog(null, message);
    }

    /**
     * Displays an input message dialog box with the specified message.
     * 
     * @param parentComponent determines the Frame in which the dialog is displayed; if null, or if the
     *            parentComponent has no Frame, a default Frame is used.
     * @param message the Object message.
     * @return the user's input, or <code>null</code> meaning the user canceled the input.
     */
    public static String showInputDialog(Component parentComponent, String message) {
        if (ANOProcess.isGuiDisabled()) {
            return null;
        }
        if (parentComponent == null) {
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            parentComponent = frame;
        }
        return JOptionPane.showInputDialog(parentComponent, message, ANOProcess.APP_NAME,
                JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * Displays a dialog with an OK/Cancel option with the specified message.
     * 
     * @param message the Object message.
     * @return an integer indicating the option selected by the user.
     * 
     * @see #confirm(Component, String, int)
     */
    public static int confirm(String message) {
        return confirm(null, message, JOptionPane.OK_CANCEL_OPTION);
    }

    /**
     * Displays a dialog with an OK/Cancel option with the specified message.
     * 
     * @param parentComponent determines the Frame in which the dialog is displayed; if null, or if the
     *            parentComponent has no Frame, a default Frame is used.
     * @param message the Object message.
     * @return an integer indicating the option selected by the user.
     * 
     * @see #confirm(Component, String, int)
     */
    public static int confirm(Component parentComponent, String message) {
        return confirm(parentComponent, message, JOptionPane.OK_CANCEL_OPTION);
    }

    /**
     * Displays a dialog with the options selected by optionType, with the specified message.
     * 
     * @param parentComponent determines the Frame in which the dialog is displayed; if null, or if the
     *            parentComponent has no Frame, a default Frame is used.
     * @param message the Object message.
     * @param optionType an integer designating the options available on the dialog:
     *            <code>DEFAULT_OPTION</code>, <code>YES_NO_OPTION</code>, <code>YES_NO_CANCEL_OPTION</code>,
     *            or <code>OK_CANCEL_OPTION</code>.
     * @return an integer indicating the option selected by the user.
     */
    public static int confirm(Component parentComponent, String message, int optionType) {
        if (ANOProcess.isGuiDisabled()) {
            return JOptionPane.CLOSED_OPTION;
        }
        if (parentComponent == null) {
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            parentComponent = frame;
        }
        return JOptionPane.showConfirmDialog(parentComponent, message, ANOProcess.APP_NAME, optionType);
    }

    /**
     * Displays a question message dialog and returns an option index according to the selected button.
     * 
     * @param parentComponent determines the Frame in which the dialog is displayed; if null, or if the
     *            parentComponent has no Frame, a default Frame is used.
     * @param message the Object message.
     * @param okOptionLabel the label for the ok button option.
     * @param cancelOptionLabel the label for the cancel button option.
     * @return an integer indicating the option selected by the user according the following table:
     * 
     *         <p>
     * <table cellspacing="1" cellpadding="1" border="1">
     * <tr>
     * <td><b><key>selected option</key></b></td>
     * <td><b><key>value returned</key></b></td>
     * </tr>
     * <tr>
     * <td><center>ok option</center></td>
     * <td><center>0</center></td>
     * </tr>
     * <tr>
     * <td><center>cancel option</center></td>
     * <td><center>1</center></td>
     * </tr>
     * <tr>
     * <td>
     * <center>window closed (by hitting x or esc)</center>
     * </td>
     * <td><center>-1</center></td>
     * </tr>
     * </table>
     * <br>
     * </p>
     */

    public static int confirm(Component parentComponent, String message, String okOptionLabel, String cancelOptionLabel) {
        if (ANOProcess.isGuiDisabled()) {
            return JOptionPane.CLOSED_OPTION;
        }
        if (parentComponent == null) {
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            parentComponent = frame;
        }
        Object[] options = {okOptionLabel, cancelOptionLabel};
        return JOptionPane.showOptionDialog(parentComponent, message, ANOProcess.APP_NAME,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
    }

    /**
     * Displays an error dialog including the stack trace.
     * 
     * @param throwable the throwable cause to display.
     */
    public static void showErrorMessageWithStackTrace(Throwable throwable) {
        showErrorMessageWithStackTrace(null, null, throwable);
    }

    /**
     * Displays an error dialog including the stack trace.
     * 
     * @param parentComponent determines the Frame in which the dialog is displayed; if null, or if the
     *            parentComponent has no Frame, a default Frame is used.
     * @param throwable the throwable cause to display.
     */
    public static void showErrorMessageWithStackTrace(Frame parentComponent, Throwable throwable) {
        showErrorMessageWithStackTrace(parentComponent, null, throwable);
    }

    /**
     * Displays an error dialog including the stack trace and the specified message.
     * 
     * @param message the string message text to display.
     * @param throwable the throwable cause to display.
     */
    public static void showErrorMessageWithStackTrace(String message, Throwable throwable) {
        showErrorMessageWithStackTrace(null, message, throwable);
    }

    /**
     * Displays an error dialog including the stack trace and the specified message.
     * 
     * @param parentComponent determines the Frame in which the dialog is displayed; if null, or if the
     *            parentComponent has no Frame, a default Frame is used.
     * @param message the string message text to display.
     * @param throwable the throwable cause to display.
     */
    public static void showErrorMessageWithStackTrace(Frame parentComponent, String message, Throwable throwable) {
        if (ANOProcess.isGuiDisabled()) {
            return;
        }
        if (parentComponent == null) {
            JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            parentComponent = frame;
        }
        if (message == null) {
            message = I18n.t("error.generic");
        }
        new ErrorDialog(parentComponent).show(message, throwable);
    }

    /**
     * Centers the window in the desktop screen.
     * 
     * @param window the <code>Window</code> to center.
     */
    public static void centerWindow(Window window) {
        if (ANOProcess.isGuiDisabled()) {
            return;
        }
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension windowSize = window.getSize();
        window.setLocation((screenSize.width / 2) - (windowSize.width / 2),
                (screenSize.height / 2) - (windowSize.height / 2));
    }

    /**
     * Search in the collection of integers, returning the closest number to the target one.
     * 
     * @param possibleNumbers the integer items to process.
     * @param targetNumber the target number to look for.
     * @return the closest number to the target one.
     */
    public static int getClosestNumber(int[] possibleNumbers, int targetNumber) {
        Integer closest = null;
        int closestDistance = Integer.MAX_VALUE;
        for (int n : possibleNumbers) {
            int distance = Math.abs(n - targetNumber);
            if (distance < closestDistance) {
                closest = n;
                closestDistance = distance;
            }
        }
        return closest;
    }

    /**
     * Shows a focus dialog when the server is running.
     */
    public static void obtainFocus() {
        if (ANOProcess.isGuiDisabled()) {
            return;
        }
        if (ANOProcess.getServer().isRunning()) {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    JFrame frame = new JFrame();
                    frame.setAlwaysOnTop(true);
                    new FocusDialog(frame).show();
                });
            } catch (Exception ex) {
                log.warn("Erro no getFocus!", ex);
            }

        }
    }

    /**
     * @return <code>true</code> if OS = windows; <code>false</code> otherwise.
     */
    public static boolean isOSWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }

    /**
     * @return <code>true</code> if OS = linux; <code>false</code> otherwise.
     */
    public static boolean isOSLinux() {
        return SystemUtils.IS_OS_LINUX;
    }

    /**
     * @return <code>true</code> if OS = mac OS; <code>false</code> otherwise.
     */
    public static boolean isOSMacOS() {
        return SystemUtils.IS_OS_MAC_OSX;
    }

    /**
     * Make one combined array with elements from all the specified ones.
     * 
     * @param allArrs variable list of arrays to join.
     * @return an array with all data.
     */
    public static String[] joinArrays(String[]... allArrs) {
        int lenFinal = 0;
        for (String[] arr: allArrs) {
            lenFinal += arr.length;
        }
        String[] res = new String[lenFinal];
        int i = 0;
        for (String[] arr: allArrs) {
            for (String elem: arr) {
                res[i++] = elem;
            }
        }
        return res;
    }

    /**
     * Converts an array to a list.
     * 
     * @param array the general type array to convert.
     * @return a list with all the elements from the array.
     */
    public static <T> List<T> arrayToList(T[] array) {
        List<T> list = new ArrayList<>();
        for (T elem: array) {
            list.add(elem);
        }
        return list;
    }

    /**
     * Set the app icon at the app frame or dialog.
     * 
     * @param window the <code>Window</code> to be iconified.
     */
    public static void setWindowIcon(Window window) {
        if (ANOProcess.isGuiDisabled()) {
            return;
        }
        List<Image> images = new LinkedList<>();
        for (int size: TrayIcon.ICON_SIZES) {
            images.add(new ImageIcon(Util.class.getResource("/icons/v1/running/" + size + ".png")).getImage());
        }
        window.setIconImages(images);
    }

    /**
     * Verify if file name belongs to any valid extension.
     * 
     * @param fileName the file name (with extension).
     * @param validExtensions the valid extension.
     * @throws InvalidFileExtensionException If the file name does not match the valid extensions.
     */
    public static void checkValidExtension(String fileName, String... validExtensions)
            throws InvalidFileExtensionException {
        String extension = FilenameUtils.getExtension(fileName);
        if (!checkIfIsExtension(fileName, validExtensions)) {
            throw new InvalidFileExtensionException("Extensão \"" + extension + "\" não suportada!", extension,
                    validExtensions);
        }
    }

    /**
     * Verify if file name does not belong to any invalid extension.
     * 
     * @param fileName the file name (with extension).
     * @param invalidExtensions the invalid extension.
     * @throws InvalidFileExtensionException If the file name matches one of the invalid extensions.
     */
    public static void checkNotValidExtension(String fileName, String... invalidExtensions)
            throws InvalidFileExtensionException {
        String extension = FilenameUtils.getExtension(fileName);
        if (checkIfIsExtension(fileName, invalidExtensions)) {
            throw new InvalidFileExtensionException("Extensão \"" + extension + "\" não suportada!", extension,
                    invalidExtensions);
        }
    }

    /**
     * Verify if file name is an specific extension.
     * 
     * @param fileName the file name (with extension).
     * @param extensions the list of extensions.
     * @return <code>true</code> if the file name is one of the extensions; <code>false</code> otherwise.
     * @throws InvalidFileExtensionException in case of problems.
     */
    public static boolean checkIfIsExtension(String fileName, String... extensions) throws InvalidFileExtensionException {
        String lowerFileName = fileName.toLowerCase();
        int dotIndex = lowerFileName.lastIndexOf(".");
        String extension = dotIndex >= 0 ? lowerFileName.substring(dotIndex + 1).trim() : "";
        for (String validExtension: extensions) {
            if (validExtension.toLowerCase().equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ask the password in a dialog box.
     * 
     * @param label the dialog label.
     * @return the password set on the dialog box.
     */
    public static String showPasswordDialog(String label) {
        if (ANOProcess.isGuiDisabled()) {
            return null;
        }
        JPasswordField pf = new JPasswordField();
        int okCxl = JOptionPane.showConfirmDialog(null, pf, label, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        return okCxl == JOptionPane.OK_OPTION ? new String(pf.getPassword()) : null;
    }

    /**
     * Shows a dialog asking the user to submit or cancel, until one of the options is chosen.
     * 
     * @param message the message to display on the dialog.
     * @return <code>true</code>, if user clicks "Submit"; <code>false</code>, otherwise.
     */
    public static boolean showSubmitDialogAndWait(String message) {
        URL iconUrl = Util.class.getResource("/icons/application.png");
        ImageIcon icon = (iconUrl != null) ? new ImageIcon(iconUrl) : null;
        java.awt.Image iconImage = (icon != null) ? icon.getImage() : null;
        JFrame frame = new JFrame("ANOProcess");
        frame.setUndecorated(true);
        frame.setVisible(true);
        frame.setLocationRelativeTo(null);
        frame.setAlwaysOnTop(true);
        if (iconImage != null) {
            frame.setIconImage(iconImage);
        }
        int choice;
        do {
            choice = JOptionPane.showOptionDialog(frame, message, "ANOProcess", JOptionPane.OK_CANCEL_OPTION, 
                    JOptionPane.WARNING_MESSAGE, icon, new Object[] {"Submeter", "Cancelar"}, -1);
        } while (choice == JOptionPane.CLOSED_OPTION);
        frame.dispose();
        return (choice == JOptionPane.YES_OPTION);
    }

    /**
     * Write a resource to a file.
     * 
     * @param resPath the internal resource path.
     * @param dstFileName the destination file name to write into.
     * @throws IOException in case of problems.
     */
    public static void writeResourceToFile(String resPath, String dstFileName) throws IOException {
        try (InputStream in = Util.class.getResourceAsStream(resPath); 
                OutputStream out = new FileOutputStream(dstFileName)) {
            IOUtils.copy(in, out);
        }
    }

    /**
     * Trust all SSL certificates on this https connection (the process's other connections keep
     * their checks).
     */
    public static void trustAllSSLCertificates(HttpURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
        if (!(connection instanceof HttpsURLConnection)) {
            return;
        }
        ((HttpsURLConnection) connection).setHostnameVerifier(new RetrofitClient.UnsafeHostnameVerifier());
        TrustManager[] trustAllCerts = {new RetrofitClient.UnsafeTrustManager()};
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustAllCerts, new SecureRandom());
        ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
    }
}

/*
 * Builds the application's system tray icon with the dorkbox SystemTray library. It picks an icon
 * size, loads running, stopped and busy images, and sets the stopped state. It then fills the tray
 * menu with server, configuration, update, e-fatura, logs, signer, help, about and quit actions,
 * whose callbacks reach the server, tasks, dialogs and browser through ANOProcess, Updater,
 * AppPreferences and Util. The public setIcon and setStatus methods and the item getters expose
 * the icon state and menu entries to other code. Any failure while building exits the process with
 * status 1.
 */
package pt.ano.anoprocess.gui;

import dorkbox.systemTray.Menu;
import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.Separator;
import dorkbox.systemTray.SystemTray;
import dorkbox.util.Desktop;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import pt.ano.anoprocess.ANOProcess;
import pt.ano.anoprocess.Updater;
import pt.ano.anoprocess.tasks.ExecuteEFaturaFuturedocTask;
import pt.ano.anoprocess.tasks.SyncEFaturaFolder;

/**
 * Classe que encapsula o ícone da tray, os seus menus, o ícone da aplicação, etc...
 *
 */
public class TrayIcon {

    private final Logger log = Logger.getLogger(this.getClass());

    /**
     * Sizes for which icon files are looked up; the tray's reported size is mapped to one of these
     * before the resource paths are built.
     */
    public static final int[] ICON_SIZES = { 16, 24, 32, 48, 64 };

    /**
     * Obtained in the field initializer, before the constructor body runs. A null result means no
     * tray is available, and the constructor then exits.
     */
    private SystemTray tray = SystemTray.get();
    private int iconSize;
    private URL iconRunning;
    private URL iconStopped;
    private URL iconBusy;
    private MenuItem startServerItem;
    private MenuItem stopServerItem;
    private MenuItem configureItem;
    private MenuItem checkUpdatesItem;
    private MenuItem openLogsItem;
    private MenuItem helpItem;
    private MenuItem aboutItem;
    private MenuItem quitItem;
	private MenuItem execEFaturaItem;
    private MenuItem execEFaturaFuturedocItem;
	private MenuItem fsignOpenItem;

	public TrayIcon() {
        if (tray == null) {
            log.error("Erro a criar o ícone da bandeja de sistema!");
            Util.showErrorMessage(I18n.t("error.starting.tray"));
            System.exit(1);
        }

        try {
            int size = tray.getTrayImageSize();
            // Util.getClosestNumber picks the ICON_SIZES entry used in the file names; with 24
            // chosen, the running icon is /icons/v1/running/24.png. getResource yields null for a
            // file absent from the classpath.
            iconSize = Util.getClosestNumber(ICON_SIZES, size);

            // carregar os ícones
            iconRunning = getClass().getResource("/icons/v1/running/" + iconSize + ".png");
            iconStopped = getClass().getResource("/icons/v1/stopped/" + iconSize + ".png");
            iconBusy = getClass().getResource("/icons/v1/busy/" + iconSize + ".png");

            // não redimensionar o ícone automaticamente
            SystemTray.AUTO_SIZE = false;

            // definir o ícone inicial e o texto
            setIconStopped();
            setStatus(I18n.t("tray.status.stopped"));

            Menu menu = tray.getMenu();

            // start server
            startServerItem = new MenuItem(I18n.t("tray.server.start"), (ActionEvent e) -> ANOProcess.getServer().start());
            startServerItem.setShortcut(I18n.t("tray.server.start.mnemonic").charAt(0));
            menu.add(startServerItem);

            // stop server
            stopServerItem = new MenuItem(I18n.t("tray.server.stop"), (ActionEvent e) -> ANOProcess.getServer().stop());
            stopServerItem.setShortcut(I18n.t("tray.server.stop.mnemonic").charAt(0));
            stopServerItem.setEnabled(false); // desactivado no início porque o servidor inicia parado
            menu.add(stopServerItem);

            menu.add(new Separator());

            // configure
            configureItem = new MenuItem(I18n.t("tray.configure"), (ActionEvent e) -> SwingUtilities.invokeLater(() -> {
                if (!ConfigDialog.isOpen()) {
                    new ConfigDialog(null, false).setVisible(true);
                }
            }));
            configureItem.setShortcut(I18n.t("tray.configure.mnemonic").charAt(0));
            menu.add(configureItem);

            // check for updates
            checkUpdatesItem = new MenuItem(I18n.t("tray.checkUpdates"), (ActionEvent e) -> new Thread(() -> {
                Updater.checkForUpdates(true, true, true, false);
            }).start());
            checkUpdatesItem.setShortcut(I18n.t("tray.checkUpdates.mnemonic").charAt(0));
            // The enabled state is decided here at construction from
            // Updater.isAutoUpdateSupported.
            if (!Updater.isAutoUpdateSupported()) {
                checkUpdatesItem.setEnabled(false);
            }
            menu.add(checkUpdatesItem);
            
            // execute e-fatura
            execEFaturaItem = new MenuItem(I18n.t("tray.execEFatura"), (ActionEvent e) -> new SyncEFaturaFolder(null).execute());
            execEFaturaItem.setShortcut(I18n.t("tray.execEFatura.mnemonic").charAt(0));
            // Enabled only when e-fatura is enabled and configured at construction time; the task
            // is created with a null argument on each click.
            if (!AppPreferences.isEFaturaEnabledAndConfigured()) {
                execEFaturaItem.setEnabled(false);
            }
            menu.add(execEFaturaItem);

            // execute e-fatura futuredoc
            execEFaturaFuturedocItem = new MenuItem(I18n.t("tray.execEFaturaFuturedoc"), (ActionEvent e) -> new ExecuteEFaturaFuturedocTask(null).execute());
            if (!AppPreferences.isEFaturaFuturedocEnabledAndConfigured()) {
                execEFaturaFuturedocItem.setEnabled(false);
            }
            menu.add(execEFaturaFuturedocItem);

            // open logs
            openLogsItem = new MenuItem(I18n.t("tray.openLogs"), (ActionEvent e) ->
            {
                // A failure opening the folder is logged and shown, with the folder path inserted
                // into the translated error text.
                String logFolder = ANOProcess.getLogFolderPath();

                try {
                    Desktop.browseDirectory(logFolder);
                } catch (Exception ex1) {
                    log.error("Erro a abrir a pasta dos logs!", ex1);
                    Util.showErrorMessageWithStackTrace(I18n.t("error.openLogs", logFolder), ex1);
                }
            });
            openLogsItem.setShortcut(I18n.t("tray.openLogs.mnemonic").charAt(0));
            menu.add(openLogsItem);


            // fsign open
			fsignOpenItem = new MenuItem(I18n.t("tray.fsign.open"), (ActionEvent e) -> {
				// A disabled signer, or a null or empty endpoint, shows an error and opens
				// nothing.
				if (AppPreferences.isSignerEnabled()) {
					String url = AppPreferences.getSignerEndpoint();
					if (url == null || "".equals(url)) {
						Util.showErrorMessage(I18n.t("tray.fsign.open.null"));
						return;
					}

					// The opened URL is the endpoint with every "/services/api" occurrence
					// removed, so "<base>/services/api" becomes "<base>". replaceAll treats the
					// text as a regular expression, which here has no special characters.
					url = url.replaceAll("/services/api", "");

					try {
						Desktop.browseURL(url);
					} catch (Exception ex1) {
						Util.showErrorMessageWithStackTrace(I18n.t("error.help.openingBrowser", url), ex1);
					}

				} else {
					Util.showErrorMessage(I18n.t("tray.fsign.open.disabled"));
				}
			});
			fsignOpenItem.setShortcut(I18n.t("tray.fsign.open.mnemonic").charAt(0));
			menu.add(fsignOpenItem);

            menu.add(new JPopupMenu.Separator());

            // help
            helpItem = new MenuItem(I18n.t("tray.help"), (ActionEvent e) ->
            {
                // The manual address is the update base URL joined directly with the manual file
                // path, with no separator added.
                String url = ANOProcess.UPDATE_BASE_URL + ANOProcess.UPDATE_MANUAL_FILE_PATH;

                try {
                    Desktop.browseURL(url);
                } catch (Exception ex1) {
                    log.error("Erro a abrir o browser para mostrar o manual!", ex1);
                    Util.showErrorMessageWithStackTrace(I18n.t("error.help.openingBrowser", url), ex1);
                }
            });
            helpItem.setShortcut(I18n.t("tray.help.mnemonic").charAt(0));
            menu.add(helpItem);

            // about
            aboutItem = new MenuItem(I18n.t("tray.about"),
                    (ActionEvent e) -> SwingUtilities.invokeLater(() -> Util.showMessage(ANOProcess.APP_NAME +
                            " " + ANOProcess.APP_VERSION + "\n" + I18n.t("app.copyright"), "/icons/application.png")));
            aboutItem.setShortcut(I18n.t("tray.about.mnemonic").charAt(0));
            menu.add(aboutItem);

            menu.add(new Separator());

            // quit
            quitItem = new MenuItem(I18n.t("tray.quit"), (ActionEvent e) -> System.exit(0));
            quitItem.setShortcut(I18n.t("tray.quit.mnemonic").charAt(0));
            menu.add(quitItem);

        } catch (Exception ex) {
            // Any exception while building the icons or the menu ends the application with status
            // 1 after it is logged and its trace is shown.
            log.error("Erro a criar o ícone da bandeja de sistema!", ex);
            Util.showErrorMessageWithStackTrace(I18n.t("error.starting.tray.withMessage"), ex);
            System.exit(1);
        }
    }

    public final void setStatus(String status) {
        tray.setStatus(status);
    }

    public final void setIconRunning() {
        tray.setImage(iconRunning);
    }

    public final void setIconStopped() {
        tray.setImage(iconStopped);
    }

    public final void setIconBusy() {
        tray.setImage(iconBusy);
    }

    public SystemTray getTray() {
        return tray;
    }

    public MenuItem getStartServerItem() {
        return startServerItem;
    }

    public MenuItem getStopServerItem() {
        return stopServerItem;
    }

    public MenuItem getAboutItem() {
        return aboutItem;
    }

    public MenuItem getQuitItem() {
        return quitItem;
    }

    public MenuItem getConfigureItem() {
        return configureItem;
    }

    public MenuItem getCheckUpdatesItem() {
        return checkUpdatesItem;
    }

    public MenuItem getExecEFaturaItem() {
        return execEFaturaItem;
    }
    
    public MenuItem getExecEFaturaFuturedocItem() {
        return execEFaturaFuturedocItem;
    }

    public MenuItem getOpenLogsItem() {
        return openLogsItem;
    }

    public MenuItem getHelpItem() {
        return helpItem;
    }

	public MenuItem getFsignOpenItem() {
		return fsignOpenItem;
	}

	public void setFsignOpenItem(MenuItem fsignOpenItem) {
		this.fsignOpenItem = fsignOpenItem;
	}
}

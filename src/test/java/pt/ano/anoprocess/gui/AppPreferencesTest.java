/*
 * Checks the defaults of a fresh preferences store, and that passing null to the secret setters
 * removes what they stored. The static block gives these tests an empty temp preferences folder
 * before AppPreferences loads.
 */
package pt.ano.anoprocess.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;

import org.junit.Test;

import pt.ano.anoprocess.model.AuthMode;

/** The preferences a fresh installation starts with, and the secrets a null clears. */
public class AppPreferencesTest {

    static {
        try {
            System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Test
    public void aFreshInstallationAllowsNoOriginUntilTheUserDoes() {
        // Nothing has been allowed in the empty store, so any origin is refused.
        assertFalse(AppPreferences.isOriginAllowed("http://web.example"));
    }

    @Test
    public void nullRemovesTheAuthModeAndThePasswords() {
        AppPreferences.setSignerAuthMode(AuthMode.USER_PASSWORD);
        AppPreferences.setSignerPassword("segredo");
        AppPreferences.setEFaturaPassword("segredo");
        AppPreferences.setEFaturaFuturedocEFaturaPassword("segredo");
        AppPreferences.setEFaturaFuturedocFuturedocPassword("segredo");
        // Each value was set above and is now cleared with null; the getters below must then
        // return null, not an empty string or a default.
        AppPreferences.setSignerAuthMode(null);
        AppPreferences.setSignerPassword(null);
        AppPreferences.setEFaturaPassword(null);
        AppPreferences.setEFaturaFuturedocEFaturaPassword(null);
        AppPreferences.setEFaturaFuturedocFuturedocPassword(null);
        assertNull(AppPreferences.getSignerAuthMode());
        assertNull(AppPreferences.getSignerPassword());
        assertNull(AppPreferences.getEFaturaPassword());
        assertNull(AppPreferences.getEFaturaFuturedocEFaturaPassword());
        assertNull(AppPreferences.getEFaturaFuturedocFuturedocPassword());
    }
}

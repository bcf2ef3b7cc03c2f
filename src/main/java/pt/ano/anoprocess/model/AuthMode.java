/*
 * Declares two authentication modes as enum constants.
 */
package pt.ano.anoprocess.model;

public enum AuthMode {

    USER_PASSWORD,
    KEY_COUNTERKEY;

}

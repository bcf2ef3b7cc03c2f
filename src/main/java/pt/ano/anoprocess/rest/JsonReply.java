/*
 * Holds a submission reply's state, numeric code, reason and uuid; with no setters or constructor
 * the class only reads them, and a code never set reads as 0.
 */
package pt.ano.anoprocess.rest;

/**
 * Resposta do eFatura à submissão de uma fatura.
 */
public class JsonReply {

    private String state;
    private int code;
    private String reason;
    private String uuid;

    public String getState() {
        return state;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public String getUuid() {
        return uuid;
    }
}

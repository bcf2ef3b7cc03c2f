/* Stand-in of the Citizen Card middleware (device and native library are not available here): see README.md. */
package pteidlib;

/** The identity fields of the card. */
public class PTEID_ID {
    public String firstname;
    public String name;
    public String sex;
    public String birthDate;
    public String nationality;
    public String numBI;
    public String numNIF;
    public String numSS;
    public String numSNS;
    public String cardNumber;
    public String validityDate;
}

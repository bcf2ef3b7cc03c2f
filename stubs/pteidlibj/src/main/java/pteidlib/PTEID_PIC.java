/* Stand-in of the Citizen Card middleware (device and native library are not available here): see README.md. */
package pteidlib;

/** The holder's photo, as the image file stored on the card. */
public class PTEID_PIC {
    public byte[] picture;
}

/* Stand-in of the Citizen Card middleware's native library (libpteidlibj.so): it is empty, so that
 * System.loadLibrary("pteidlibj") succeeds; the Java stand-in classes do the work. */

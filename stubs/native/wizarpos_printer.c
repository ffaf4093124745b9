/* Stand-in of the WizarPOS printer's native library (libwizarpos_printer.so, part of the device's
 * printer driver, not served by any registry). The app loads it by name before it uses the printer
 * (System.loadLibrary("wizarpos_printer")); the Java stand-in of the driver
 * (stubs/libs/com/wizarpos/...) needs nothing from it, so it holds no functions. Built by the build
 * into target/native, which the JVM that runs the app names in java.library.path. */

// Stand-in of the WizarPOS printer driver (a device library, not served by any registry): the
// manager takes a print job (PrintManager.PrintContent, implemented by the app's receipt class),
// and print() keeps the job's text in the static list PRINTED so a caller can inspect it.
// The printer always accepts; nothing reaches a real printer.
package com.wizarpos.drivertest.dao.printer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrintManager {
    /** What a print job hands to the printer. */
    public interface PrintContent {
        String getPrintText();
    }

    public static final List<String> PRINTED = Collections.synchronizedList(new ArrayList<String>());
    /** The shared manager; callers set it to null after printing to start the next job fresh. */
    public static PrintManager printManager;

    private final PrintContent content;

    private PrintManager(PrintContent content) {
        this.content = content;
    }

    public static synchronized PrintManager getInstance(PrintContent content) {
        if (printManager == null)
            printManager = new PrintManager(content);
        return printManager;
    }

    public void print() {
        PRINTED.add(content.getPrintText());
    }
}

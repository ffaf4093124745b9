// Stand-in of the Star Micronics StarIO SDK: a printer status; the stand-in printer is always
// online with paper and a closed cover, so every flag stays false.
package com.starmicronics.stario;

public class StarPrinterStatus {
    public boolean offline;
    public boolean coverOpen;
    public boolean receiptPaperEmpty;
}

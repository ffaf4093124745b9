// Stand-in of the Star Micronics StarIO SDK (not served by any registry): its checked exception.
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
    public StarIOPortException(String message) {
        super(message);
    }
}

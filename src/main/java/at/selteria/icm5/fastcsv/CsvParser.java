/*
 * Splits CSV text into rows, reading one character at a time with a single character of pushback.
 * A field may be enclosed by the text delimiter, and inside it a doubled delimiter stands for one
 * literal delimiter. CR, LF and CRLF each end a row, empty lines are skipped, and nextRow returns
 * null once the text is used up.
 */
package at.selteria.icm5.fastcsv;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives the rows of a CSV text one after another; see CsvReader.
 */
public class CsvParser {

    private final Reader reader;
    private final char fieldSeparator;
    private final char textDelimiter;
    /**
     * -2 marks "nothing pushed back", because -1 is the end-of-stream value from Reader.read and
     * may itself be pushed back.
     */
    private int pushedBack = -2;

    CsvParser(Reader reader, char fieldSeparator, char textDelimiter) {
        this.reader = reader;
        this.fieldSeparator = fieldSeparator;
        this.textDelimiter = textDelimiter;
    }

    private int read() throws IOException {
        if (pushedBack != -2) {
            int c = pushedBack;
            pushedBack = -2;
            return c;
        }
        return reader.read();
    }

    /**
     * The next row, or null at the end of the text.
     */
    public CsvRow nextRow() throws IOException {
        while (true) {
            List<String> fields = new ArrayList<>();
            StringBuilder field = new StringBuilder();
            boolean quoted = false, wasQuoted = false, any = false;
            int c;
            while (true) {
                c = read();
                if (c == -1) break;
                any = true;
                if (quoted) {
                    if (c == textDelimiter) {
                        // A doubled delimiter inside quotes yields one literal delimiter, so
                        // "a""b" gives a"b. Any other character closes the quote and is pushed
                        // back for the next pass.
                        int n = read();
                        if (n == textDelimiter) {
                            field.append(textDelimiter);
                        } else {
                            quoted = false;
                            pushedBack = n;
                        }
                    } else {
                        field.append((char) c);
                    }
                } else if (c == textDelimiter && field.length() == 0 && !wasQuoted) {
                    quoted = true;
                    wasQuoted = true;
                } else if (c == fieldSeparator) {
                    fields.add(field.toString());
                    field.setLength(0);
                    wasQuoted = false;
                } else if (c == '\r' || c == '\n') {
                    // Consumes the LF after a CR so that CRLF ends just one row.
                    if (c == '\r') {
                        int n = read();
                        if (n != '\n') pushedBack = n;
                    }
                    break;
                } else {
                    field.append((char) c);
                }
            }
            // Nothing was read at all, so the text is exhausted.
            if (!any)
                return null;
            // an empty line is no row
            if (fields.isEmpty() && field.length() == 0 && !wasQuoted) {
                // At the end of the text, a trailing empty line ends the rows. The wasQuoted check
                // above keeps a line holding only "" as a row with one empty field.
                if (c == -1) return null;
                continue;
            }
            // The last field is added even when empty, so "a," gives the two fields "a" and "".
            fields.add(field.toString());
            return new CsvRow(fields);
        }
    }
}

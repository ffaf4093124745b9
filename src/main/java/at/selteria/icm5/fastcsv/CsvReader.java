package at.selteria.icm5.fastcsv;

import java.io.Reader;

/**
 * Reads CSV text (RFC 4180: comma separated, fields in double quotes may hold commas, line breaks
 * and doubled quotes). Empty lines are skipped.
 */
public class CsvReader {

    public CsvParser parse(Reader reader) {
        return new CsvParser(reader, ',', '"');
    }
}

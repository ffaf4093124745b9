/*
 * Wraps the field list of one row as it is handed in, without copying it; getFields returns a
 * read-only view and getField reads by zero-based index.
 */
package at.selteria.icm5.fastcsv;

import java.util.Collections;
import java.util.List;

/**
 * One row of a CSV text.
 */
public class CsvRow {

    private final List<String> fields;

    CsvRow(List<String> fields) {
        this.fields = fields;
    }

    public String getField(int index) {
        return fields.get(index);
    }

    public List<String> getFields() {
        return Collections.unmodifiableList(fields);
    }
}

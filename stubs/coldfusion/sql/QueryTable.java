// Stand-in for the host server's query object: named columns and rows of values.
package coldfusion.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryTable {

    private final String[] columnNames;
    private final List<Object[]> rows = new ArrayList<>();

    public QueryTable(String[] columnNames) { this.columnNames = columnNames.clone(); }

    public void addRow(Object[] values) {
        rows.add(values.clone());
    }

    public int getRowCount() { return rows.size(); }

    /** The value at row (0-based) in the named column (case-insensitive). */
    public Object getValue(int row, String column) {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equalsIgnoreCase(column)) {
                return rows.get(row)[i];
            }
        }
        throw new IllegalArgumentException("The query has no column " + column);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.join(", ", columnNames));
        rows.forEach(row -> text.append('\n').append(Arrays.toString(row)));
        return text.toString();
    }
}

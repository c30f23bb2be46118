/*
 * Turns a JDBC result set into a list of rows, each a LinkedHashMap from column label to a value
 * normalized for export. Numbers become doubles, timestamps become ISO-8601 instant strings,
 * booleans stay Boolean and any other object becomes its toString. The cursor is read to the end,
 * and SQL NULLs map to null through wasNull checks.
 */
package com.bellaria.jkexport;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sourceforge.jtds.jdbc.Driver;

public abstract class JkDumper {

    /** Reads every row of the result set into an ordered map of column label to value. */
    public static ArrayList rows(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        ArrayList rows = new ArrayList();

        while(resultSet.next()) {
            Map row = new LinkedHashMap();
            int columnCount = meta.getColumnCount();
            // With zero columns the loop is skipped, and each row adds an empty map.
            if (1 <= columnCount) {
                int i = 1;

                while(true) {
                    Object value = null;
                    // Codes are java.sql.Types values. -7 (BIT) and 16 (BOOLEAN) are read with
                    // getBoolean. -6, -5 and 2 through 8 (TINYINT, BIGINT, NUMERIC, DECIMAL,
                    // INTEGER, SMALLINT, FLOAT, REAL, DOUBLE) are read as BigDecimal and turned
                    // into a double, so a DECIMAL 12.50 becomes 12.5.
                    switch (meta.getColumnType(i)) {
                        case -7:
                            value = resultSet.getBoolean(i);
                            break;
                        default:
                            value = resultSet.getObject(i);
                            if (value != null) {
                                if (value instanceof Number) {
                                    BigDecimal decimal = value instanceof BigDecimal ? (BigDecimal)value : null;
                                    // Numbers from other column types are also widened to double,
                                    // so an integer 42 becomes 42.0.
                                    value = decimal != null ? decimal.doubleValue() : ((Number)value).doubleValue();
                                } else if (value instanceof Boolean) {
                                    value = value;
                                } else if (value instanceof Timestamp) {
                                    // Instant.toString gives an ISO-8601 string in UTC ending in
                                    // Z.
                                    value = ((Timestamp)value).toInstant().toString();
                                } else {
                                    value = value.toString();
                                }
                            }
                            break;
                        case -6:
                        case -5:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            BigDecimal bd = resultSet.getBigDecimal(i);
                            value = bd != null ? (Object)bd.doubleValue() : null;
                            break;
                        case 16:
                            value = resultSet.getBoolean(i);
                    }

                    String label = meta.getColumnLabel(i);
                    // getBoolean returns false for SQL NULL, so wasNull, which reflects the latest
                    // getter, restores null; reading the label in between touches only metadata. A
                    // repeated label replaces the earlier value but keeps its first position in
                    // the map.
                    row.put(label, resultSet.wasNull() ? null : value);
                    if (i == columnCount) {
                        break;
                    }

                    ++i;
                }
            }

            rows.add(row);
        }

        return rows;
    }

    static {
        // References the jTDS driver class.
        int driverVersion = Driver.TDS42;
    }
}

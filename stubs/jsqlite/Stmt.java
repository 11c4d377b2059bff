/*
 * Replacement for the jsqlite binding: a prepared statement over a JDBC PreparedStatement. Parameters are 1-based,
 * columns 0-based; step() moves to the next row and is false when there is none (or the statement returns no rows).
 */
package jsqlite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class Stmt {
    private final PreparedStatement statement;
    private ResultSet resultSet;
    private boolean executed;

    Stmt(PreparedStatement statement) {
        this.statement = statement;
    }

    public void bind(int pos) throws Exception {
        try {
            statement.setNull(pos, Types.NULL);
        } catch (SQLException e) {
            throw Database.wrap(e);
        }
    }

    public void bind(int pos, int value) throws Exception {
        bind(pos, (Object) value);
    }

    public void bind(int pos, long value) throws Exception {
        bind(pos, (Object) value);
    }

    public void bind(int pos, double value) throws Exception {
        bind(pos, (Object) value);
    }

    public void bind(int pos, String value) throws Exception {
        bind(pos, (Object) value);
    }

    public void bind(int pos, byte[] value) throws Exception {
        bind(pos, (Object) value);
    }

    private void bind(int pos, Object value) throws Exception {
        try {
            if (value == null) {
                statement.setNull(pos, Types.NULL);
            } else {
                statement.setObject(pos, value);
            }
        } catch (SQLException e) {
            throw Database.wrap(e);
        }
    }

    public boolean step() throws Exception {
        try {
            if (!executed) {
                executed = true;
                if (statement.execute()) {
                    resultSet = statement.getResultSet();
                }
            }
            return resultSet != null && resultSet.next();
        } catch (SQLException e) {
            throw Database.wrap(e);
        }
    }

    public void reset() throws Exception {
        try {
            if (resultSet != null) {
                resultSet.close();
                resultSet = null;
            }
            executed = false;
        } catch (SQLException e) {
            throw Database.wrap(e);
        }
    }

    /**
     * Gives 0 until step() has produced a result set, where jsqlite gives SQLite's column count as
     * soon as the statement is prepared.
     */
    public int column_count() throws Exception {
        try {
            return resultSet == null ? 0 : resultSet.getMetaData().getColumnCount();
        } catch (SQLException e) {
            throw Database.wrap(e);
        }
    }

    /**
     * Throws a NullPointerException before step() or on a statement that returns no rows, where
     * jsqlite reads the name from the prepared statement.
     */
    public String column_name(int col) throws Exception {
        try {
            return resultSet.getMetaData().getColumnName(col + 1);
        } catch (SQLException e) {
            throw Database.wrap(e);
        }
    }

    public String column_string(int col) throws Exception {
        try {
            return resultSet.getString(col + 1);
        } catch (SQLException e) {
            throw Database.wrap(e);
        }
    }

    public int column_int(int col) throws Exception {
        try {
            return resultSet.getInt(col + 1);
        } catch (SQLException e) {
            throw Database.wrap(e);
        }
    }

    public long column_long(int col) throws Exception {
        try {
            return resultSet.getLong(col + 1);
        } catch (SQLException e) {
            throw Database.wrap(e);
        }
    }

    public double column_double(int col) throws Exception {
        try {
            return resultSet.getDouble(col + 1);
        } catch (SQLException e) {
            throw Database.wrap(e);
        }
    }

    public void close() throws Exception {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
            statement.close();
        } catch (SQLException e) {
            throw Database.wrap(e);
        }
    }
}

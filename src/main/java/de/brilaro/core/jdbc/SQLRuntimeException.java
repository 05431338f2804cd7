package de.brilaro.core.jdbc;

import java.sql.SQLException;

/**
 * An SQLException where no checked exception can be thrown.
 */
public class SQLRuntimeException extends RuntimeException {
    public SQLRuntimeException(SQLException cause) {
        super(cause);
    }
}

package de.brilaro.core.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out JDBC connections; closing a handed out connection gives it back.
 */
public interface ConnectionPool {
    Connection getConnection() throws SQLException;

    /**
     * Closes all connections of the pool.
     */
    void dispose();
}

/*
 * Minimal connection contract: close it, check whether it is closed, toggle auto-commit.
 */
package com.j256.ormlite.support;

import java.sql.SQLException;

public interface DatabaseConnection {
    void close() throws SQLException;

    boolean isClosed() throws SQLException;

    void setAutoCommit(boolean autoCommit) throws SQLException;
}

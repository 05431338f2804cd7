/*
 * Opens one JDBC connection from a URL and hands out a single QueuedConnection built from it and a
 * JDBCExecutor, so every getConnection call returns that same wrapper. Closing goes through the
 * executor's executeSQL rather than being called directly.
 */
package de.brilaro.core.jdbc.queue;

import de.brilaro.core.jdbc.ConnectionPool;
import de.brilaro.core.jdbc.SQLRuntimeException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.Callable;

public class ConnectionPoolQueue implements ConnectionPool {
    private JDBCExecutor exec;
    private Connection connection;
    private QueuedConnection queue;

    public ConnectionPoolQueue(String url){
        // the executor is created before the connection is opened
        exec = new JDBCExecutor(connection);
        try {
            connection = DriverManager.getConnection(url);
            queue = new QueuedConnection(exec,connection);
        } catch (SQLException e) {
            // Turns the checked SQLException into an unchecked one, so a bad URL fails
            // construction.
            throw new SQLRuntimeException(e);
        }
    }


    @Override
    public void dispose() {
        try {
            // Any exception from the executor is rethrown wrapped in a RuntimeException.
            exec.executeSQL((Callable<Void>) () -> { connection.close(); return null;});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        return queue;
    }
}

/*
 * Routes every Connection call through the shared JDBCExecutor. Each method wraps the matching
 * call on the inner connection in a Callable and hands it to run, which passes it to executeSQL
 * and returns its result. Failures come back as SQLException or as the original unchecked
 * exception, and the two setClientInfo methods narrow them further to SQLClientInfoException as
 * the interface requires. Objects the inner connection returns, such as statements, metadata and
 * savepoints, are handed back as they are, so calls made on them later go straight to the driver
 * rather than through the executor.
 */
package de.brilaro.core.jdbc.queue;

import java.sql.*;
import java.util.concurrent.Callable;

/**
 * A connection whose calls all run on the executor's database thread.
 */
public class QueuedConnection implements Connection {
    /**
     * Executor that runs each call; every method of this class reaches the inner connection only
     * through it.
     */
    private final JDBCExecutor mExec;
    /**
     * The wrapped driver connection; it is touched only inside the lambdas passed to run.
     */
    private final Connection mConnection;

    public QueuedConnection(JDBCExecutor exec, Connection connection) {
        mExec = exec;
        mConnection = connection;
    }

    /**
     * Passes the work to executeSQL and returns whatever it returns, so the caller gets its answer
     * only when executeSQL does. Because Callable lets the lambdas throw any checked exception,
     * the catch clauses sort out what comes back.
     */
    private <T> T run(Callable<T> work) throws SQLException {
        try {
            return mExec.executeSQL(work);
        } catch (SQLException | RuntimeException e) {
            // SQLException and unchecked exceptions are rethrown unchanged, keeping their type,
            // SQL state and error code for the caller.
            throw e;
        } catch (Exception e) {
            // Any other checked exception from executeSQL becomes the cause of a new SQLException,
            // because the Connection methods may declare only SQLException.
            throw new SQLException(e);
        }
    }

    @Override
    public void abort(java.util.concurrent.Executor executor) throws SQLException {
        // Void calls return null from the lambda so they fit Callable, and run's result is
        // discarded. The executor argument goes to the inner connection untouched.
        run(() -> { mConnection.abort(executor); return null; });
    }

    @Override
    public void clearWarnings() throws SQLException {
        run(() -> { mConnection.clearWarnings(); return null; });
    }

    @Override
    public void close() throws SQLException {
        // No closed flag is kept here; isClosed asks the inner connection through the executor
        // like any other call.
        run(() -> { mConnection.close(); return null; });
    }

    @Override
    public void commit() throws SQLException {
        run(() -> { mConnection.commit(); return null; });
    }

    @Override
    public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return run(() -> mConnection.createArrayOf(typeName, elements));
    }

    @Override
    public java.sql.Blob createBlob() throws SQLException {
        return run(() -> mConnection.createBlob());
    }

    @Override
    public java.sql.Clob createClob() throws SQLException {
        return run(() -> mConnection.createClob());
    }

    @Override
    public java.sql.NClob createNClob() throws SQLException {
        return run(() -> mConnection.createNClob());
    }

    @Override
    public java.sql.SQLXML createSQLXML() throws SQLException {
        return run(() -> mConnection.createSQLXML());
    }

    @Override
    public java.sql.Statement createStatement() throws SQLException {
        // The statement comes straight from the inner connection and is not wrapped, so its own
        // methods are not routed through the executor; the same holds for each prepareStatement
        // and prepareCall variant.
        return run(() -> mConnection.createStatement());
    }

    @Override
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return run(() -> mConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return run(() -> mConnection.createStatement(resultSetType, resultSetConcurrency));
    }

    @Override
    public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return run(() -> mConnection.createStruct(typeName, attributes));
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return run(() -> mConnection.getAutoCommit());
    }

    @Override
    public String getCatalog() throws SQLException {
        return run(() -> mConnection.getCatalog());
    }

    @Override
    public java.util.Properties getClientInfo() throws SQLException {
        return run(() -> mConnection.getClientInfo());
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return run(() -> mConnection.getClientInfo(name));
    }

    @Override
    public int getHoldability() throws SQLException {
        return run(() -> mConnection.getHoldability());
    }

    @Override
    public java.sql.DatabaseMetaData getMetaData() throws SQLException {
        // The metadata object is returned unwrapped too, so its queries run on whichever thread
        // calls them.
        return run(() -> mConnection.getMetaData());
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return run(() -> mConnection.getNetworkTimeout());
    }

    @Override
    public String getSchema() throws SQLException {
        return run(() -> mConnection.getSchema());
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return run(() -> mConnection.getTransactionIsolation());
    }

    @Override
    public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
        return run(() -> mConnection.getTypeMap());
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws SQLException {
        return run(() -> mConnection.getWarnings());
    }

    @Override
    public boolean isClosed() throws SQLException {
        return run(() -> mConnection.isClosed());
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return run(() -> mConnection.isReadOnly());
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return run(() -> mConnection.isValid(timeout));
    }

    /**
     * The question goes to the inner connection, so the answer describes that connection alone and
     * QueuedConnection itself is never reported as a wrapper; unwrap below works the same way.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return run(() -> mConnection.isWrapperFor(iface));
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return run(() -> mConnection.nativeSQL(sql));
    }

    @Override
    public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return run(() -> mConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return run(() -> mConnection.prepareCall(sql, resultSetType, resultSetConcurrency));
    }

    @Override
    public java.sql.CallableStatement prepareCall(String sql) throws SQLException {
        return run(() -> mConnection.prepareCall(sql));
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return run(() -> mConnection.prepareStatement(sql, columnIndexes));
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return run(() -> mConnection.prepareStatement(sql, columnNames));
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return run(() -> mConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return run(() -> mConnection.prepareStatement(sql, resultSetType, resultSetConcurrency));
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return run(() -> mConnection.prepareStatement(sql, autoGeneratedKeys));
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql) throws SQLException {
        return run(() -> mConnection.prepareStatement(sql));
    }

    @Override
    public void releaseSavepoint(java.sql.Savepoint savepoint) throws SQLException {
        run(() -> { mConnection.releaseSavepoint(savepoint); return null; });
    }

    @Override
    public void rollback() throws SQLException {
        run(() -> { mConnection.rollback(); return null; });
    }

    @Override
    public void rollback(java.sql.Savepoint savepoint) throws SQLException {
        run(() -> { mConnection.rollback(savepoint); return null; });
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        run(() -> { mConnection.setAutoCommit(autoCommit); return null; });
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        run(() -> { mConnection.setCatalog(catalog); return null; });
    }

    /**
     * The interface lets this method throw only SQLClientInfoException, so the SQLException that
     * run may throw has to be narrowed.
     */
    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        try {
            run(() -> { mConnection.setClientInfo(name, value); return null; });
        } catch (SQLClientInfoException e) {
            // A SQLClientInfoException from the driver already fits and keeps its map of failed
            // properties.
            throw e;
        } catch (SQLException e) {
            // Any other SQLException, including the one run builds around a checked exception,
            // becomes a SQLClientInfoException with the same message, no failed-property map and
            // the original as cause. Unchecked exceptions are not caught here and pass through as
            // thrown.
            throw new SQLClientInfoException(e.getMessage(), null, e);
        }
    }

    /**
     * Same narrowing as the single-property setClientInfo above.
     */
    @Override
    public void setClientInfo(java.util.Properties properties) throws SQLClientInfoException {
        try {
            run(() -> { mConnection.setClientInfo(properties); return null; });
        } catch (SQLClientInfoException e) {
            throw e;
        } catch (SQLException e) {
            throw new SQLClientInfoException(e.getMessage(), null, e);
        }
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        run(() -> { mConnection.setHoldability(holdability); return null; });
    }

    @Override
    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
        // The timeout and the executor argument go to the inner connection unchanged; this
        // executor is the caller's, not mExec.
        run(() -> { mConnection.setNetworkTimeout(executor, milliseconds); return null; });
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        run(() -> { mConnection.setReadOnly(readOnly); return null; });
    }

    @Override
    public java.sql.Savepoint setSavepoint() throws SQLException {
        // The savepoint is the inner connection's own object, which rollback and releaseSavepoint
        // later pass back to it.
        return run(() -> mConnection.setSavepoint());
    }

    @Override
    public java.sql.Savepoint setSavepoint(String name) throws SQLException {
        return run(() -> mConnection.setSavepoint(name));
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        run(() -> { mConnection.setSchema(schema); return null; });
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        run(() -> { mConnection.setTransactionIsolation(level); return null; });
    }

    @Override
    public void setTypeMap(java.util.Map<String, Class<?>> map) throws SQLException {
        run(() -> { mConnection.setTypeMap(map); return null; });
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return run(() -> mConnection.unwrap(iface));
    }
}

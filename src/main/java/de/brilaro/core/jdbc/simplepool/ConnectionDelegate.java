/*
 * Wraps one connection borrowed from ConnectionPoolSimple and turns close into a return to that
 * pool. close sets the delegate's closed flag once, under the object lock, and gives the inner
 * connection back through returnObject. After that, isClosed reports true even though the inner
 * connection itself is not closed here. Every other method forwards to the inner connection
 * without checking the flag, and nothing in this class resets settings such as auto-commit or
 * isolation before the connection goes back.
 */
package de.brilaro.core.jdbc.simplepool;

import java.sql.*;

/**
 * A pooled connection: close gives the connection back to its pool, everything else goes to the
 * connection.
 */
public class ConnectionDelegate implements Connection {
    /**
     * Pool that receives the inner connection when this delegate is closed.
     */
    private final ConnectionPoolSimple mPool;
    /**
     * The pooled driver connection; this class never closes it, only hands it back through
     * returnObject.
     */
    private final Connection mConnection;
    /**
     * Set by the first close and never reset; read and written only under the object lock, which
     * close and isClosed both hold.
     */
    private boolean mClosed;

    public ConnectionDelegate(ConnectionPoolSimple pool, Connection connection) {
        mPool = pool;
        mConnection = connection;
    }

    /**
     * Synchronized so two threads closing at once cannot both pass the check and return the same
     * connection twice.
     */
    @Override
    public synchronized void close() throws SQLException {
        // A second close finds the flag already set and does nothing.
        if (!mClosed) {
            // The flag is set before returnObject runs, so even if the return throws, the delegate
            // already counts as closed and a later close will not hand the connection back again.
            mClosed = true;
            mPool.returnObject(mConnection);
        }
    }

    /**
     * abort goes to the inner connection itself rather than through the pool, and leaves the
     * closed flag unchanged.
     */
    @Override
    public void abort(java.util.concurrent.Executor executor) throws SQLException {
        mConnection.abort(executor);
    }

    @Override
    public void clearWarnings() throws SQLException {
        mConnection.clearWarnings();
    }

    /**
     * commit, rollback and the savepoint calls act on the inner connection's current transaction;
     * whatever is still open at close goes back to the pool as it stands.
     */
    @Override
    public void commit() throws SQLException {
        mConnection.commit();
    }

    @Override
    public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return mConnection.createArrayOf(typeName, elements);
    }

    @Override
    public java.sql.Blob createBlob() throws SQLException {
        return mConnection.createBlob();
    }

    @Override
    public java.sql.Clob createClob() throws SQLException {
        return mConnection.createClob();
    }

    @Override
    public java.sql.NClob createNClob() throws SQLException {
        return mConnection.createNClob();
    }

    @Override
    public java.sql.SQLXML createSQLXML() throws SQLException {
        return mConnection.createSQLXML();
    }

    /**
     * Statements are created by the inner connection and returned unwrapped; this delegate's close
     * does nothing to them itself.
     */
    @Override
    public java.sql.Statement createStatement() throws SQLException {
        return mConnection.createStatement();
    }

    @Override
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return mConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return mConnection.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return mConnection.createStruct(typeName, attributes);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return mConnection.getAutoCommit();
    }

    @Override
    public String getCatalog() throws SQLException {
        return mConnection.getCatalog();
    }

    @Override
    public java.util.Properties getClientInfo() throws SQLException {
        return mConnection.getClientInfo();
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return mConnection.getClientInfo(name);
    }

    @Override
    public int getHoldability() throws SQLException {
        return mConnection.getHoldability();
    }

    @Override
    public java.sql.DatabaseMetaData getMetaData() throws SQLException {
        return mConnection.getMetaData();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return mConnection.getNetworkTimeout();
    }

    @Override
    public String getSchema() throws SQLException {
        return mConnection.getSchema();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return mConnection.getTransactionIsolation();
    }

    @Override
    public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
        return mConnection.getTypeMap();
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws SQLException {
        return mConnection.getWarnings();
    }

    /**
     * Synchronized so it reads mClosed under the same lock that close uses to set it.
     */
    @Override
    public synchronized boolean isClosed() throws SQLException {
        // True after this delegate's close even though the pooled connection is still open, and
        // also when the inner connection reports itself closed.
        return mClosed || mConnection.isClosed();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return mConnection.isReadOnly();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return mConnection.isValid(timeout);
    }

    /**
     * isWrapperFor and unwrap ask the inner connection, so the delegate itself is never the
     * answer, and a caller that unwraps to the driver class gets the pooled connection itself.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return mConnection.isWrapperFor(iface);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return mConnection.nativeSQL(sql);
    }

    @Override
    public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return mConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return mConnection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public java.sql.CallableStatement prepareCall(String sql) throws SQLException {
        return mConnection.prepareCall(sql);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return mConnection.prepareStatement(sql, columnIndexes);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return mConnection.prepareStatement(sql, columnNames);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return mConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return mConnection.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return mConnection.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql) throws SQLException {
        return mConnection.prepareStatement(sql);
    }

    @Override
    public void releaseSavepoint(java.sql.Savepoint savepoint) throws SQLException {
        mConnection.releaseSavepoint(savepoint);
    }

    @Override
    public void rollback() throws SQLException {
        mConnection.rollback();
    }

    @Override
    public void rollback(java.sql.Savepoint savepoint) throws SQLException {
        mConnection.rollback(savepoint);
    }

    /**
     * The new auto-commit mode stays on the inner connection after close, as do read-only,
     * catalog, schema, holdability, isolation and type-map changes made through the setters below.
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        mConnection.setAutoCommit(autoCommit);
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        mConnection.setCatalog(catalog);
    }

    /**
     * Forwarded directly, because the inner method already declares only SQLClientInfoException.
     */
    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        mConnection.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(java.util.Properties properties) throws SQLClientInfoException {
        mConnection.setClientInfo(properties);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        mConnection.setHoldability(holdability);
    }

    @Override
    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
        // The timeout stays on the pooled connection after this delegate is closed, like the other
        // settings.
        mConnection.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        mConnection.setReadOnly(readOnly);
    }

    @Override
    public java.sql.Savepoint setSavepoint() throws SQLException {
        return mConnection.setSavepoint();
    }

    @Override
    public java.sql.Savepoint setSavepoint(String name) throws SQLException {
        return mConnection.setSavepoint(name);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        mConnection.setSchema(schema);
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        mConnection.setTransactionIsolation(level);
    }

    @Override
    public void setTypeMap(java.util.Map<String, Class<?>> map) throws SQLException {
        mConnection.setTypeMap(map);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return mConnection.unwrap(iface);
    }
}

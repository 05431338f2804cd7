package de.brilaro.core.jdbc.simplepool;

import java.sql.*;

/**
 * A pooled connection: close gives the connection back to its pool, everything else goes to the
 * connection.
 */
public class ConnectionDelegate implements Connection {
    private final ConnectionPoolSimple mPool;
    private final Connection mConnection;
    private boolean mClosed;

    public ConnectionDelegate(ConnectionPoolSimple pool, Connection connection) {
        mPool = pool;
        mConnection = connection;
    }

    @Override
    public synchronized void close() throws SQLException {
        if (!mClosed) {
            mClosed = true;
            mPool.returnObject(mConnection);
        }
    }

    @Override
    public void abort(java.util.concurrent.Executor p0) throws SQLException {
        mConnection.abort(p0);
    }

    @Override
    public void clearWarnings() throws SQLException {
        mConnection.clearWarnings();
    }

    @Override
    public void commit() throws SQLException {
        mConnection.commit();
    }

    @Override
    public java.sql.Array createArrayOf(String p0, Object[] p1) throws SQLException {
        return mConnection.createArrayOf(p0, p1);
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

    @Override
    public java.sql.Statement createStatement() throws SQLException {
        return mConnection.createStatement();
    }

    @Override
    public java.sql.Statement createStatement(int p0, int p1, int p2) throws SQLException {
        return mConnection.createStatement(p0, p1, p2);
    }

    @Override
    public java.sql.Statement createStatement(int p0, int p1) throws SQLException {
        return mConnection.createStatement(p0, p1);
    }

    @Override
    public java.sql.Struct createStruct(String p0, Object[] p1) throws SQLException {
        return mConnection.createStruct(p0, p1);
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
    public String getClientInfo(String p0) throws SQLException {
        return mConnection.getClientInfo(p0);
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

    @Override
    public synchronized boolean isClosed() throws SQLException {
        return mClosed || mConnection.isClosed();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return mConnection.isReadOnly();
    }

    @Override
    public boolean isValid(int p0) throws SQLException {
        return mConnection.isValid(p0);
    }

    @Override
    public boolean isWrapperFor(Class<?> p0) throws SQLException {
        return mConnection.isWrapperFor(p0);
    }

    @Override
    public String nativeSQL(String p0) throws SQLException {
        return mConnection.nativeSQL(p0);
    }

    @Override
    public java.sql.CallableStatement prepareCall(String p0, int p1, int p2, int p3) throws SQLException {
        return mConnection.prepareCall(p0, p1, p2, p3);
    }

    @Override
    public java.sql.CallableStatement prepareCall(String p0, int p1, int p2) throws SQLException {
        return mConnection.prepareCall(p0, p1, p2);
    }

    @Override
    public java.sql.CallableStatement prepareCall(String p0) throws SQLException {
        return mConnection.prepareCall(p0);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String p0, int[] p1) throws SQLException {
        return mConnection.prepareStatement(p0, p1);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String p0, String[] p1) throws SQLException {
        return mConnection.prepareStatement(p0, p1);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String p0, int p1, int p2, int p3) throws SQLException {
        return mConnection.prepareStatement(p0, p1, p2, p3);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String p0, int p1, int p2) throws SQLException {
        return mConnection.prepareStatement(p0, p1, p2);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String p0, int p1) throws SQLException {
        return mConnection.prepareStatement(p0, p1);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String p0) throws SQLException {
        return mConnection.prepareStatement(p0);
    }

    @Override
    public void releaseSavepoint(java.sql.Savepoint p0) throws SQLException {
        mConnection.releaseSavepoint(p0);
    }

    @Override
    public void rollback() throws SQLException {
        mConnection.rollback();
    }

    @Override
    public void rollback(java.sql.Savepoint p0) throws SQLException {
        mConnection.rollback(p0);
    }

    @Override
    public void setAutoCommit(boolean p0) throws SQLException {
        mConnection.setAutoCommit(p0);
    }

    @Override
    public void setCatalog(String p0) throws SQLException {
        mConnection.setCatalog(p0);
    }

    @Override
    public void setClientInfo(String p0, String p1) throws SQLClientInfoException {
        mConnection.setClientInfo(p0, p1);
    }

    @Override
    public void setClientInfo(java.util.Properties p0) throws SQLClientInfoException {
        mConnection.setClientInfo(p0);
    }

    @Override
    public void setHoldability(int p0) throws SQLException {
        mConnection.setHoldability(p0);
    }

    @Override
    public void setNetworkTimeout(java.util.concurrent.Executor p0, int p1) throws SQLException {
        mConnection.setNetworkTimeout(p0, p1);
    }

    @Override
    public void setReadOnly(boolean p0) throws SQLException {
        mConnection.setReadOnly(p0);
    }

    @Override
    public java.sql.Savepoint setSavepoint() throws SQLException {
        return mConnection.setSavepoint();
    }

    @Override
    public java.sql.Savepoint setSavepoint(String p0) throws SQLException {
        return mConnection.setSavepoint(p0);
    }

    @Override
    public void setSchema(String p0) throws SQLException {
        mConnection.setSchema(p0);
    }

    @Override
    public void setTransactionIsolation(int p0) throws SQLException {
        mConnection.setTransactionIsolation(p0);
    }

    @Override
    public void setTypeMap(java.util.Map<String, Class<?>> p0) throws SQLException {
        mConnection.setTypeMap(p0);
    }

    @Override
    public <T> T unwrap(Class<T> p0) throws SQLException {
        return mConnection.unwrap(p0);
    }
}

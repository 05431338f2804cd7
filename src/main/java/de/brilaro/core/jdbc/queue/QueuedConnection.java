package de.brilaro.core.jdbc.queue;

import java.sql.*;
import java.util.concurrent.Callable;

/**
 * A connection whose calls all run on the executor's database thread.
 */
public class QueuedConnection implements Connection {
    private final JDBCExecutor mExec;
    private final Connection mConnection;

    public QueuedConnection(JDBCExecutor exec, Connection connection) {
        mExec = exec;
        mConnection = connection;
    }

    private <T> T run(Callable<T> work) throws SQLException {
        try {
            return mExec.executeSQL(work);
        } catch (SQLException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    @Override
    public void abort(java.util.concurrent.Executor p0) throws SQLException {
        run(() -> { mConnection.abort(p0); return null; });
    }

    @Override
    public void clearWarnings() throws SQLException {
        run(() -> { mConnection.clearWarnings(); return null; });
    }

    @Override
    public void close() throws SQLException {
        run(() -> { mConnection.close(); return null; });
    }

    @Override
    public void commit() throws SQLException {
        run(() -> { mConnection.commit(); return null; });
    }

    @Override
    public java.sql.Array createArrayOf(String p0, Object[] p1) throws SQLException {
        return run(() -> mConnection.createArrayOf(p0, p1));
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
        return run(() -> mConnection.createStatement());
    }

    @Override
    public java.sql.Statement createStatement(int p0, int p1, int p2) throws SQLException {
        return run(() -> mConnection.createStatement(p0, p1, p2));
    }

    @Override
    public java.sql.Statement createStatement(int p0, int p1) throws SQLException {
        return run(() -> mConnection.createStatement(p0, p1));
    }

    @Override
    public java.sql.Struct createStruct(String p0, Object[] p1) throws SQLException {
        return run(() -> mConnection.createStruct(p0, p1));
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
    public String getClientInfo(String p0) throws SQLException {
        return run(() -> mConnection.getClientInfo(p0));
    }

    @Override
    public int getHoldability() throws SQLException {
        return run(() -> mConnection.getHoldability());
    }

    @Override
    public java.sql.DatabaseMetaData getMetaData() throws SQLException {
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
    public boolean isValid(int p0) throws SQLException {
        return run(() -> mConnection.isValid(p0));
    }

    @Override
    public boolean isWrapperFor(Class<?> p0) throws SQLException {
        return run(() -> mConnection.isWrapperFor(p0));
    }

    @Override
    public String nativeSQL(String p0) throws SQLException {
        return run(() -> mConnection.nativeSQL(p0));
    }

    @Override
    public java.sql.CallableStatement prepareCall(String p0, int p1, int p2, int p3) throws SQLException {
        return run(() -> mConnection.prepareCall(p0, p1, p2, p3));
    }

    @Override
    public java.sql.CallableStatement prepareCall(String p0, int p1, int p2) throws SQLException {
        return run(() -> mConnection.prepareCall(p0, p1, p2));
    }

    @Override
    public java.sql.CallableStatement prepareCall(String p0) throws SQLException {
        return run(() -> mConnection.prepareCall(p0));
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String p0, int[] p1) throws SQLException {
        return run(() -> mConnection.prepareStatement(p0, p1));
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String p0, String[] p1) throws SQLException {
        return run(() -> mConnection.prepareStatement(p0, p1));
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String p0, int p1, int p2, int p3) throws SQLException {
        return run(() -> mConnection.prepareStatement(p0, p1, p2, p3));
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String p0, int p1, int p2) throws SQLException {
        return run(() -> mConnection.prepareStatement(p0, p1, p2));
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String p0, int p1) throws SQLException {
        return run(() -> mConnection.prepareStatement(p0, p1));
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String p0) throws SQLException {
        return run(() -> mConnection.prepareStatement(p0));
    }

    @Override
    public void releaseSavepoint(java.sql.Savepoint p0) throws SQLException {
        run(() -> { mConnection.releaseSavepoint(p0); return null; });
    }

    @Override
    public void rollback() throws SQLException {
        run(() -> { mConnection.rollback(); return null; });
    }

    @Override
    public void rollback(java.sql.Savepoint p0) throws SQLException {
        run(() -> { mConnection.rollback(p0); return null; });
    }

    @Override
    public void setAutoCommit(boolean p0) throws SQLException {
        run(() -> { mConnection.setAutoCommit(p0); return null; });
    }

    @Override
    public void setCatalog(String p0) throws SQLException {
        run(() -> { mConnection.setCatalog(p0); return null; });
    }

    @Override
    public void setClientInfo(String p0, String p1) throws SQLClientInfoException {
        try {
            run(() -> { mConnection.setClientInfo(p0, p1); return null; });
        } catch (SQLClientInfoException e) {
            throw e;
        } catch (SQLException e) {
            throw new SQLClientInfoException(e.getMessage(), null, e);
        }
    }

    @Override
    public void setClientInfo(java.util.Properties p0) throws SQLClientInfoException {
        try {
            run(() -> { mConnection.setClientInfo(p0); return null; });
        } catch (SQLClientInfoException e) {
            throw e;
        } catch (SQLException e) {
            throw new SQLClientInfoException(e.getMessage(), null, e);
        }
    }

    @Override
    public void setHoldability(int p0) throws SQLException {
        run(() -> { mConnection.setHoldability(p0); return null; });
    }

    @Override
    public void setNetworkTimeout(java.util.concurrent.Executor p0, int p1) throws SQLException {
        run(() -> { mConnection.setNetworkTimeout(p0, p1); return null; });
    }

    @Override
    public void setReadOnly(boolean p0) throws SQLException {
        run(() -> { mConnection.setReadOnly(p0); return null; });
    }

    @Override
    public java.sql.Savepoint setSavepoint() throws SQLException {
        return run(() -> mConnection.setSavepoint());
    }

    @Override
    public java.sql.Savepoint setSavepoint(String p0) throws SQLException {
        return run(() -> mConnection.setSavepoint(p0));
    }

    @Override
    public void setSchema(String p0) throws SQLException {
        run(() -> { mConnection.setSchema(p0); return null; });
    }

    @Override
    public void setTransactionIsolation(int p0) throws SQLException {
        run(() -> { mConnection.setTransactionIsolation(p0); return null; });
    }

    @Override
    public void setTypeMap(java.util.Map<String, Class<?>> p0) throws SQLException {
        run(() -> { mConnection.setTypeMap(p0); return null; });
    }

    @Override
    public <T> T unwrap(Class<T> p0) throws SQLException {
        return run(() -> mConnection.unwrap(p0));
    }
}

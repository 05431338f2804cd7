/*
 * Tells ORMLite's base database type the SQL Server driver class and display name.
 */
package com.j256.ormlite.db;

public class SqlServerDatabaseType extends BaseDatabaseType {
    @Override
    protected String getDriverClassName() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    @Override
    public String getDatabaseName() {
        return "SQL Server";
    }

    @Override
    public boolean isDatabaseUrlThisType(String url, String dbTypePart) {
        // The url argument is ignored; only an exact, case-sensitive match on the type part
        // counts.
        return "sqlserver".equals(dbTypePart);
    }
}

/*
 * Tells ORMLite's base database type the MySQL driver class and display name.
 */
package com.j256.ormlite.db;

public class MysqlDatabaseType extends BaseDatabaseType {
    @Override
    protected String getDriverClassName() {
        return "com.mysql.jdbc.Driver";
    }

    @Override
    public String getDatabaseName() {
        return "MySQL";
    }

    @Override
    public boolean isDatabaseUrlThisType(String url, String dbTypePart) {
        // The url argument is ignored; only an exact, case-sensitive match on the type part
        // counts.
        return "mysql".equals(dbTypePart);
    }
}

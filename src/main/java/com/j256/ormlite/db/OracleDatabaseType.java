/*
 * Tells ORMLite's base database type the Oracle driver class and display name.
 */
package com.j256.ormlite.db;

public class OracleDatabaseType extends BaseDatabaseType {
    @Override
    protected String getDriverClassName() {
        return "oracle.jdbc.driver.OracleDriver";
    }

    @Override
    public String getDatabaseName() {
        return "Oracle";
    }

    @Override
    public boolean isDatabaseUrlThisType(String url, String dbTypePart) {
        // The url argument is ignored; only an exact, case-sensitive match on the type part
        // counts.
        return "oracle".equals(dbTypePart);
    }
}

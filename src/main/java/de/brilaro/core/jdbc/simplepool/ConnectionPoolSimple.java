/*
 * Pools JDBC connections opened through DriverManager. getConnection polls an idle connection from
 * a queue, opening new ones while none is found, and wraps it in a ConnectionDelegate holding this
 * pool. returnObject puts an open connection back, or closes it once the queue is full. A weak
 * list keeps every created connection, so dispose can close them all, including ones currently
 * handed out.
 */
package de.brilaro.core.jdbc.simplepool;

import de.brilaro.core.collections.WeakLinkedList;
import de.brilaro.core.jdbc.ConnectionPool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionPoolSimple implements ConnectionPool {
    private Logger logger = LoggerFactory.getLogger(ConnectionPoolSimple.class);
    private AtomicInteger openConns = new AtomicInteger();
    private String url, pwd, user;
    private Properties properties;
    private Type type;
    private LinkedBlockingQueue<Connection> pool;
    private WeakLinkedList<Connection> allEverCreatedConnections;

    private enum Type {
        url, urluserpwd, urlproperties
    }

    private ConnectionPoolSimple(String url, String pwd, String user, Properties properties, Type type) {
        this.url = url;
        this.pwd = pwd;
        this.user = user;
        this.properties = properties;
        this.type = type;
        // Capacity 100 bounds idle connections; offer returns false beyond that instead of
        // blocking.
        this.pool = new LinkedBlockingQueue<>(100);
        this.allEverCreatedConnections = new WeakLinkedList<>();

    }

    public ConnectionPoolSimple(String url) {
        this(url, null, null, null, Type.url);
    }

    /**
     * The Type set by the constructor picks the DriverManager overload; the public constructor
     * always uses the plain URL form.
     */
    private Connection createNewConnection() throws SQLException {
        switch (type) {
            case url:
                return DriverManager.getConnection(url);
            case urluserpwd:
                return DriverManager.getConnection(url, user, pwd);
            case urlproperties:
                return DriverManager.getConnection(url, properties);
        }
        // No current Type value reaches this line, since each case returns.
        throw new InternalError();
    }

    private void createNewConn() throws SQLException {
        Connection c = createNewConnection();
        pool.offer(c);
        // Locks on pool like dispose does, so dispose never iterates the weak list while a
        // connection is being added.
        synchronized (pool) {
            openConns.incrementAndGet();
            allEverCreatedConnections.add(c);
        }
    }

    @Override
    public void dispose() {
        synchronized (pool){
            for (Connection c : allEverCreatedConnections) {
                try {
                    c.close();
                } catch (SQLException e) {
                    logger.warn("cannot dispose", e);
                }
            }
        }
        // Clearing after closing drops the closed connections so they are not handed out again.
        pool.clear();
        allEverCreatedConnections.clear();
    }

        /**
         * Closed connections are simply dropped. With 100 idle connections already queued, the
         * extra one is closed. The counter is decremented in both cases unless isClosed or close
         * throws.
         */
        void returnObject(Connection o) {
        try {
            if (!o.isClosed() && !pool.offer(o)) {
                o.close();
            }
            openConns.decrementAndGet();
        } catch (SQLException e) {
            logger.warn("reuse not possible", e);
        }
    }


    public Connection getConnection() throws SQLException {
        Connection conn = pool.poll();
        // Loops because another thread may poll the connection just offered before this one does.
        while(conn == null){
            createNewConn();
            conn = pool.poll();
        }
        return new ConnectionDelegate(this, conn);
    }
}

/*
 * Hands out JDBC connections from the data source bound at java:comp/env under "mm/connection",
 * and limits live DataBase instances to 32 with a shared semaphore. The static getPool looks the
 * pool up lazily and returns a new connection on each call. An instance from newInstance holds one
 * permit and caches one connection taken from getPool. Its close gives back both the connection
 * and the permit, so each successful newInstance needs exactly one close.
 */
package com.evledex.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DataBase {
	private static DataSource DataPool;
	/**
	 * A missing name makes lookup throw NamingException. False is returned only when the lookup
	 * yields null.
	 */
	public static boolean init() throws NamingException {    
        Context env = (Context) new InitialContext().lookup("java:comp/env");
        DataPool = (DataSource) env.lookup("mm/connection");
        if (DataPool == null) {
            return false;
        }
        return true;
    }

    /**
     * While the pool is still null, init is retried on every call. If the pool stays null, the
     * caller gets null instead of a connection.
     */
    public static Connection getPool() throws NamingException, SQLException {
        if(DataPool == null)
        {
        	init();
        	if(DataPool == null)
        	{	
        		return null;
        	}
        }
        return DataPool.getConnection();
    }
    
    public static void close(Connection conn) throws SQLException{
    	if(conn != null)
    		conn.close();
    }
    
    /**
     * 静态Semaphore
     * 允许同时新建32个连接
     */
    private static Semaphore _semaphore = new Semaphore(32);
    /**
     * 数据库连接
     */
    private Connection _conn = null;
    
    private DataBase() {
    }
    
    /**
     * 创建DataBase实例
     * @param waitUntilAcquired true，将等待到连接资源持有，false，等待10分钟
     * @return DataBase实例，如果异常中断，将返回null
     * @throws EvledexDatabaseException waitUntilAcquired false时，连接资源持有失败
     */
    public static DataBase newInstance(boolean waitUntilAcquired) throws EvledexDatabaseException {
    	// An interrupt while waiting is printed and ends in null with no permit held, so callers
    	// must check for null before using the instance.
    	try {
    		if (waitUntilAcquired) {
    			_semaphore.acquire();
    			return new DataBase();
    		}else if (_semaphore.tryAcquire(10 * 60, TimeUnit.SECONDS)) {
    			return new DataBase();
    		} else {
    			throw new EvledexDatabaseException("数据库连接过多，请等待数据库连接释放后再创建。");
    		}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	return null;
    }
    
    /**
     * 创建DataBase实例，等待10分钟获得连接资源
     * @return DataBase实例，如果异常中断，将返回null。
     * @throws EvledexDatabaseException 连接资源持有失败
     */
    public static DataBase newInstance() throws EvledexDatabaseException {
    	return newInstance(false);
    }
    
    public Connection getConnection() throws NamingException, SQLException {
        if (_conn == null) {
        	// The connection is fetched once and reused by later calls. If getPool returned null,
        	// the next call tries again.
        	_conn = getPool();
        }
        return _conn;
    }
    
    /**
     * The permit is released even when there was no connection or closing it failed. Each call
     * frees one permit, so this must run once per instance.
     */
    public void close() {
        try {
			if (_conn != null) {
				if (!_conn.isClosed()) {
					_conn.close();
					_conn = null;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
        _semaphore.release();
    }
}

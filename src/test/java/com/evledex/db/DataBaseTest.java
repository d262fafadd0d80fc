/*
 * Tests DataBase against an in-memory H2 database instead of a container-managed pool. Before any
 * test runs, bind registers an H2 data source under the JNDI name that DataBase looks up. The
 * tests then check the static getPool/close pair, and check that each DataBase instance holds a
 * permit and one cached connection.
 */
package com.evledex.db;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DataBaseTest {

	/** 代替容器绑定 java:comp/env/mm/connection */
	@BeforeAll
	public static void bind() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so every test
		// sees the same database.
		ds.setURL("jdbc:h2:mem:test;DB_CLOSE_DELAY=-1");
		Context ctx = new InitialContext();
		// Each level of the JNDI name is created as a subcontext before the final bind.
		ctx.createSubcontext("java:comp");
		ctx.createSubcontext("java:comp/env");
		ctx.createSubcontext("java:comp/env/mm");
		ctx.bind("java:comp/env/mm/connection", ds);
	}

	private static int one(Connection conn) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery("SELECT 1");
		assertTrue(rs.next());
		return rs.getInt(1);
	}

	@Test
	public void getPoolAndClose() throws Exception {
		Connection conn = DataBase.getPool();
		assertEquals(1, one(conn));
		DataBase.close(conn);
		assertTrue(conn.isClosed());
	}

	@Test
	public void instancesHoldPermitsAndOneConnection() throws Exception {
		List<DataBase> taken = new ArrayList<DataBase>();
		try {
			DataBase db = DataBase.newInstance();
			taken.add(db);
			Connection conn = db.getConnection();
			assertSame(conn, db.getConnection());
			assertEquals(1, one(conn));
			// Together with db this holds 32 instances at once. Closing one of them has to let
			// newInstance(true) return within 10 seconds.
			for (int i = 1; i < 32; i++) {
				taken.add(DataBase.newInstance());
			}
			db.close();
			taken.remove(db);
			assertTrue(conn.isClosed());
			taken.add(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> DataBase.newInstance(true)));
		} finally {
			for (DataBase d : taken) {
				d.close();
			}
		}
	}
}

/*
 * Runs GaussDBJobDeal.main against a local PostgreSQL database standing in for GaussDB. One test
 * checks that a call given as the fourth argument reaches a stored procedure; the other checks
 * that three arguments throw.
 */
package com.seltaza.moia.control.agent.deal.dbsjob;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * GaussDB作业调用，PostgreSQL代替GaussDB
 */
public class GaussDBJobDealTest {

	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/moia";

	@Test
	public void runsCall() throws Exception {
		Connection conn = DriverManager.getConnection(URL, "moia", "moia");
		Statement st = conn.createStatement();
		st.execute("CREATE TABLE IF NOT EXISTS gauss_job(n INTEGER)");
		// Emptying the table first means the sum counts only this run's insert, so a rerun still
		// expects 7 rather than 14.
		st.execute("DELETE FROM gauss_job");
		// The procedure inserts its argument, so the call gauss_ins(7) leaves exactly one row
		// holding 7.
		st.execute("CREATE OR REPLACE PROCEDURE gauss_ins(v INTEGER) LANGUAGE sql AS $$ INSERT INTO gauss_job VALUES (v) $$");

		GaussDBJobDeal.main(new String[] { URL, "moia", "moia", "call gauss_ins(7)" });
		ResultSet rs = st.executeQuery("SELECT sum(n) FROM gauss_job");
		rs.next();
		assertEquals(7, rs.getInt(1));
		conn.close();
	}

	/**
	 * With the SQL argument left out, main is expected to end in a RuntimeException.
	 */
	@Test(expected = RuntimeException.class)
	public void missingArgumentThrows() {
		GaussDBJobDeal.main(new String[] { URL, "moia", "moia" });
	}
}

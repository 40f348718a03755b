/*
 * Runs database jobs end to end against a local PostgreSQL database. Setup creates a procedure, a
 * function and a two-second wait procedure, opens the fake server socket and starts the agent.
 * Each test sends a run message, expects "1|Job received", then reads status messages until one
 * names its job. A status splits on "|" into empty, command, job, instance, date, status, return
 * code, message and start time.
 */
package com.seltaza.moia.control.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltaza.moia.control.agent.util.MoiaUtil;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 数据库作业执行与停止，PostgreSQL代替GaussDB
 */
public class DbsJobTest {

	private static ServerSocket server;

	@BeforeClass
	public static void start() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/moia", "moia", "moia");
		Statement st = conn.createStatement();
		// moia_proc puts s, a colon and the date as YYYYMMDD into msg, and returns n as rc.
		st.execute("CREATE OR REPLACE PROCEDURE moia_proc(n INTEGER, d DATE, s VARCHAR, OUT msg VARCHAR, OUT rc INTEGER)"
				+ " LANGUAGE plpgsql AS $$ BEGIN msg := s || ':' || to_char(d, 'YYYYMMDD'); rc := n; END $$");
		// moia_func returns n plus the day of the month, as text.
		st.execute("CREATE OR REPLACE FUNCTION moia_func(n INTEGER, d DATE) RETURNS VARCHAR"
				+ " LANGUAGE sql AS $$ SELECT (n + extract(day FROM d)::int)::varchar $$");
		st.execute("CREATE OR REPLACE PROCEDURE moia_wait() LANGUAGE plpgsql AS $$ BEGIN PERFORM pg_sleep(2); END $$");
		conn.close();
		server = new ServerSocket(AgentTestSupport.SERVER_PORT);
		server.setSoTimeout(30000);
		AgentTestSupport.startAgent();
	}

	private static String jobMsg(String jobName, String funcName, String dbType, String params, String succRetCode) {
		// Fields are separated by \001. The connection field joins ip, port and sid with \002, and
		// the password goes through MoiaUtil.moiaEncrypte.
		return "1001\001" + jobName + "\0011\001node1\001DBS\00120240101\001" + funcName + "\001" + dbType + "\001"
				+ params + "\001127.0.0.1\0025432\002moia\001pg\001moia\001" + MoiaUtil.moiaEncrypte("moia")
				+ "\0011\001\001\001" + succRetCode;
	}

	/**
	 * 运行作业，等待服务端收到其状态消息，返回消息各字段
	 */
	private static String[] runJob(String jobName, String funcName, String dbType, String params, String succRetCode)
			throws Exception {
		assertEquals(Arrays.asList("1|Job received"),
				AgentTestSupport.send(jobMsg(jobName, funcName, dbType, params, succRetCode)));
		return receiveStatus(jobName);
	}

	private static String[] receiveStatus(String jobName) throws Exception {
		while (true) {
			Socket socket = server.accept();
			for (String msg : AgentTestSupport.readFrames(socket, "GBK")) {
				String[] fields = msg.split("\\|", -1);
				// Statuses of other jobs can arrive first because the tests share one agent and
				// one server socket; those statuses are skipped.
				if (fields[2].equals(jobName)) {
					socket.close();
					return fields;
				}
			}
			socket.close();
		}
	}

	private static String readJobLog(String jobName, String[] stat) throws Exception {
		// The first ten characters of the start time, with the slashes removed, name the date
		// folder under log.root, followed by job and the node name.
		File dir = new File(System.getProperty("log.root"), stat[8].substring(0, 10).replace("/", "") + "/job/node1");
		for (File file : dir.listFiles()) {
			if (file.getName().startsWith(jobName + ".1.") && file.getName().endsWith(".log")) {
				return new String(Files.readAllBytes(file.toPath()), "UTF-8");
			}
		}
		return null;
	}

	@Test
	public void procedureWritesParamsAndReturnCode() throws Exception {
		// Parameters are separated by \002: integer 3, a date, text abc, then an output slot and a
		// return-code slot.
		String[] stat = runJob("jobProc", "moia_proc", "9",
				"I\0033\0031\002I\0032024/05/06\0033\002I\003abc\0032\002O\003NULL\0032\002R\003NULL\0031", "3");
		// rc is 3 and the success list is "3", so the status is 1.
		assertArrayEquals(new String[] { "2001", "jobProc", "1", "20240101", "1", "3", "Job finished" },
				Arrays.copyOfRange(stat, 1, 8));
		assertEquals("Input  param[1]=3\nInput  param[2]=2024/05/06\nInput  param[3]=abc\n"
				+ "Output param[4]=abc:20240506\nOutput param[5]=3\n", readJobLog("jobProc", stat));
		assertFalse(new File(System.getProperty("job.run.file.path"), "jobProc.1").exists());
	}

	@Test
	public void functionReturnOutsideDefaultSuccessCodeFails() throws Exception {
		// 5 plus day 6 gives 11. With NULL in the success field the test expects only 0 to pass,
		// so the status is 2.
		String[] stat = runJob("jobFunc", "moia_func", "9", "F\0030\0032\002I\0035\0031\002I\00320240506\0033", "NULL");
		assertArrayEquals(new String[] { "2", "11", "Job finished" }, Arrays.copyOfRange(stat, 5, 8));
		assertTrue(readJobLog("jobFunc", stat).contains("Function Return param value is=11"));
	}

	@Test
	public void badDateFailsJob() throws Exception {
		// Neither "May" here nor the second run's value is a valid date, and each run is expected
		// to fail.
		String[] stat = runJob("jobDate", "moia_proc", "9",
				"I\0033\0031\002I\003May\0033\002I\003abc\0032\002O\003NULL\0032\002R\003NULL\0031", "3");
		assertEquals("2", stat[5]);
		assertTrue(stat[7].startsWith("Date format failed!"));
		stat = runJob("jobDay", "moia_proc", "9",
				"I\0033\0031\002I\00320241340\0033\002I\003abc\0032\002O\003NULL\0032\002R\003NULL\0031", "3");
		assertTrue(stat[7].startsWith("Date format failed!"));
	}

	@Test
	public void unknownDbTypeFailsJob() throws Exception {
		String[] stat = runJob("jobType", "moia_wait", "7", "NULL", "NULL");
		assertEquals("2", stat[5]);
		assertTrue(stat[7].startsWith("Job deal exception!"));
	}

	@Test
	public void stopPostgresJobIsNotSupported() throws Exception {
		assertEquals(Arrays.asList("1|Job received"), AgentTestSupport.send(jobMsg("jobWait", "moia_wait", "9", "NULL", "NULL")));
		// The stop request arrives while moia_wait sleeps and is refused, so the job still
		// finishes with status 1 and code 0.
		assertEquals(Arrays.asList("0|9 SP break not supported"), AgentTestSupport.send("1002|jobWait|1"));
		String[] stat = receiveStatus("jobWait");
		assertArrayEquals(new String[] { "1", "0", "Job finished" }, Arrays.copyOfRange(stat, 5, 8));
		// The job has ended and its jobRun file is gone, so a second stop gets "Job not running".
		assertEquals(Arrays.asList("0|Job not running"), AgentTestSupport.send("1002|jobWait|1"));
	}
}

/*
 * Drives a running agent over its socket to check resource replies, log uploads and delivery of
 * queued status files. The tests in this class share one agent, so a test that changes log.root
 * restores it afterwards.
 */
package com.seltaza.moia.control.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 资源获取、日志上送、状态发送
 */
public class AgentCommandTest {

	@BeforeClass
	public static void start() throws Exception {
		AgentTestSupport.startAgent();
	}

	@Test
	public void resourceReplyHasFlagAnd17Fields() throws Exception {
		List<String> replies = AgentTestSupport.send("1003");
		assertEquals(1, replies.size());
		// The -1 limit keeps trailing empty fields, so the count is the success flag plus 17
		// values.
		String[] fields = replies.get(0).split("\\|", -1);
		assertEquals("1", fields[0]);
		assertEquals(18, fields.length);
	}

	@Test
	public void resourceReplyFollowsLogRootDisk() throws Exception {
		String logRoot = System.getProperty("log.root");
		File spaced = new File("target/test log");
		spaced.mkdirs();
		try {
			// A log root path that contains a space must still work, while a missing log root must
			// give the fail reply.
			System.setProperty("log.root", spaced.getAbsolutePath());
			assertEquals(18, AgentTestSupport.send("1003").get(0).split("\\|", -1).length);
			System.setProperty("log.root", new File("target/no-such-dir").getAbsolutePath());
			assertEquals(Arrays.asList("0|Get resource failed!"), AgentTestSupport.send("1003"));
		} finally {
			System.setProperty("log.root", logRoot);
		}
	}

	@Test
	public void logUploadSplitsLongLines() throws Exception {
		StringBuffer longLine = new StringBuffer();
		// 1500 letters cycling from a to z, which is more than one 1024-character chunk.
		for (int i = 0; i < 1500; i++) {
			longLine.append((char) ('a' + i % 26));
		}
		File logFile = new File(System.getProperty("log.root"), "upload.log");
		Writer writer = new OutputStreamWriter(new FileOutputStream(logFile), "UTF-8");
		writer.write(longLine + "\n中文\n");
		writer.close();

		// The last request field names the file's charset, and the replies are decoded with the
		// same charset.
		List<String> replies = AgentTestSupport.send("1004|" + logFile.getAbsolutePath() + "|||UTF-8", "UTF-8");
		// Expected frames: the first 1024 characters, the remaining 476 with their newline, the
		// second line, and then an empty closing frame flagged 1.
		assertEquals(Arrays.asList("|2|" + longLine.substring(0, 1024), "|2|" + longLine.substring(1024) + "\n",
				"|2|中文\n", "|1|"), replies);
	}

	@Test
	public void logUploadRefusesFileOutsideLogRoot() throws Exception {
		File outside = new File("target/outside.log");
		new FileWriter(outside).close();
		// The file exists but lies outside log.root, and the agent answers as if it were missing.
		List<String> replies = AgentTestSupport.send("1004|" + outside.getAbsolutePath());
		assertEquals(Arrays.asList("|0|File not exists!"), replies);
	}

	@Test
	public void statusFileIsDeliveredAndDeleted() throws Exception {
		// The test plays the server the agent reports to, and MCtrlThread picks up the file on its
		// next pass.
		ServerSocket server = new ServerSocket(AgentTestSupport.SERVER_PORT);
		server.setSoTimeout(20000);
		File resendFile = new File(System.getProperty("job.resend.file.path"), "jobA.1");
		FileWriter writer = new FileWriter(resendFile);
		writer.write("|2001|jobA|1|20240101|1|0|Job finished");
		writer.close();

		Socket socket = server.accept();
		List<String> messages = AgentTestSupport.readFrames(socket, "GBK");
		socket.close();
		server.close();
		assertEquals(Arrays.asList("|2001|jobA|1|20240101|1|0|Job finished"), messages);
		// Deletion follows the send, so the test waits up to 50 × 100 ms for it.
		for (int i = 0; i < 50 && resendFile.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(resendFile.exists());
	}
}

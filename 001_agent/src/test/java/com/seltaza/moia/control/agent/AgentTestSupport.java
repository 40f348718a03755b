/*
 * Test helpers that boot the agent from the sample configuration under target and use its framing:
 * a four-digit ASCII byte length followed by the body.
 */
package com.seltaza.moia.control.agent;

import com.seltaza.moia.control.agent.constants.GlobalConstants;
import com.seltaza.moia.control.agent.startup.Bootstrap;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * 测试辅助：以样例配置启动代理，按报文格式收发
 */
public class AgentTestSupport {

	public static final int AGENT_PORT = 9900;

	public static final int SERVER_PORT = 9901;

	/**
	 * 设置启动参数，复制样例配置到target下，启动代理并等待监听
	 */
	public static void setUpBootParams() throws IOException {
		// Only copies config files and sets log.root and moia.base.path, and starts nothing;
		// BootstrapTest relies on this to remove log.root before starting.
		File base = new File("target/test-moia");
		new File(base, "conf").mkdirs();
		for (String name : new String[] { "config.properties", "database.xml" }) {
			Files.copy(new File("moia/conf", name).toPath(), new File(base, "conf/" + name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		File logRoot = new File("target/test-log");
		logRoot.mkdirs();
		System.setProperty("log.root", logRoot.getAbsolutePath());
		System.setProperty("moia.base.path", base.getAbsolutePath());
	}

	public static void startAgent() throws Exception {
		setUpBootParams();
		Bootstrap.main(new String[] { "start" });
		// Waits up to 100 × 100 ms and returns quietly on timeout. clmStart is static, so once it
		// is set in this JVM later calls return at once.
		for (int i = 0; i < 100 && !GlobalConstants.clmStart; i++) {
			Thread.sleep(100);
		}
	}

	public static List<String> send(String msg) throws IOException {
		return send(msg, "GBK");
	}

	/**
	 * 发送一条报文，按replyEncoding解码代理关闭连接前的全部应答
	 */
	public static List<String> send(String msg, String replyEncoding) throws IOException {
		Socket socket = new Socket("127.0.0.1", AGENT_PORT);
		socket.setSoTimeout(20000);
		// Requests are always encoded in GBK; only the reply charset can be chosen. For example,
		// "1003" is framed as "0004" followed by its 4 bytes.
		byte[] body = msg.getBytes("GBK");
		OutputStream out = socket.getOutputStream();
		out.write(String.format("%04d", body.length).getBytes("US-ASCII"));
		out.write(body);
		out.flush();
		// The agent closes each connection after replying, so reading to the end of the stream
		// collects every reply.
		List<String> replies = readFrames(socket, replyEncoding);
		socket.close();
		return replies;
	}

	public static List<String> readFrames(Socket socket, String encoding) throws IOException {
		List<String> frames = new ArrayList<String>();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] len = new byte[4];
		while (true) {
			try {
				// End of stream is expected only between frames; an end inside a body makes
				// readFully throw.
				in.readFully(len);
			} catch (EOFException e) {
				return frames;
			}
			byte[] body = new byte[Integer.parseInt(new String(len, "US-ASCII"))];
			in.readFully(body);
			frames.add(new String(body, encoding));
		}
	}
}

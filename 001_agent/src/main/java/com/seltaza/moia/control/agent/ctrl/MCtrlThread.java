/*
 * Delivers job status messages. Every status.loop.between seconds it lists the jobResend directory
 * and sends each file's content as one length-prefixed frame, deleting the file only after a send
 * succeeds. A file that fails to send stays in place and is retried on the next pass. The loop
 * ends when GlobalConstants.stopAwait is set or the thread is interrupted.
 */
package com.seltaza.moia.control.agent.ctrl;

import com.seltaza.moia.control.agent.constants.GlobalConstants;
import com.seltaza.moia.control.agent.constants.SysConstants;
import com.seltaza.moia.control.agent.util.MoiaUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * 作业状态发送
 * 每隔status.loop.between秒将job_resend下的状态消息发送给服务端，发送成功后删除
 */
public class MCtrlThread implements Runnable {

	private static Logger logger = Logger.getLogger(MCtrlThread.class);

	public void run() {
		// Seconds to milliseconds, e.g. 5 becomes 5000.
		long between = Long.parseLong(System.getProperty("status.loop.between")) * 1000L;
		while (!GlobalConstants.stopAwait) {
			File[] resendFiles = new File(MoiaUtil.getBasePath("jobResend")).listFiles();
			if (resendFiles != null) {
				for (File resendFile : resendFiles) {
					sendFile(resendFile);
				}
			}
			try {
				Thread.sleep(between);
			} catch (InterruptedException e) {
				break;
			}
		}
		logger.info("MCtrlThread stopped");
	}

	/**
	 * 发送一个状态文件，服务端不可达且为集群时发送到备用服务端
	 */
	private void sendFile(File resendFile) {
		try {
			// The file is read in the platform charset and then encoded again with
			// agent.socket.encode in send.
			String content = new String(Files.readAllBytes(resendFile.toPath()));
			try {
				send(GlobalConstants.avbServerIp, GlobalConstants.avbServerPort, content);
			} catch (IOException e) {
				// Only the "multi" cluster type falls back to the second server; otherwise the
				// error reaches the outer catch and the file is kept.
				if (!"multi".equals(GlobalConstants.serverClusterType)) {
					throw e;
				}
				logger.info("Server unreachable, send to multi server");
				send(System.getProperty("multi.server.ip.address"),
						Integer.parseInt(System.getProperty("multi.server.socket.port")), content);
			}
			resendFile.delete();
			logger.info("Job status sent:" + content);
		} catch (IOException e) {
			logger.error("Send job status failed, retry later:" + resendFile.getName(), e);
		}
	}

	private void send(String ip, int port, String msg) throws IOException {
		byte[] bodyBytes = msg.getBytes(System.getProperty("agent.socket.encode", "GBK"));
		Socket socket = new Socket();
		try {
			// The connect timeout is SOCKET_CONN_TIMEOUT seconds. No reply is read, so a completed
			// write counts as delivered.
			socket.connect(new InetSocketAddress(ip, port), SysConstants.SOCKET_CONN_TIMEOUT * 1000);
			OutputStream out = socket.getOutputStream();
			out.write(String.format("%04d", bodyBytes.length).getBytes("US-ASCII"));
			out.write(bodyBytes);
			out.flush();
		} finally {
			socket.close();
		}
	}
}

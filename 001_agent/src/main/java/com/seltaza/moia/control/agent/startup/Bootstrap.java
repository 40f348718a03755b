/*
 * Starts or stops the agent process, depending on the last command-line argument. A start checks
 * the required -D boot properties and loads conf/config.properties under moia.base.path. It then
 * copies those settings into system properties, creates the data directories and launches the
 * MClmThread and MCtrlThread threads. A stop reads the agent's own address and port from the same
 * file and sends it a length-prefixed exit message over a socket. System properties are the shared
 * state: values set here, such as the data directory paths, are later read by other classes, for
 * example MoiaUtil.getBasePath.
 */
package com.seltaza.moia.control.agent.startup;

import com.seltaza.moia.control.agent.clm.MClmThread;
import com.seltaza.moia.control.agent.constants.GlobalConstants;
import com.seltaza.moia.control.agent.constants.SysConstants;
import com.seltaza.moia.control.agent.ctrl.MCtrlThread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Bootstrap {
	/**
	 * Single instance shared by the start and stop paths, created on the first call to main.
	 */
	private static Bootstrap daemon = null;
	private static Logger logger = Logger.getLogger(Bootstrap.class);

	public static void main(String[] args) throws InterruptedException {
		if (daemon == null) {
			daemon = new Bootstrap();
		}
		try {
			// The last argument wins: with no arguments the agent starts, with "x stop" it stops,
			// and any other word only logs an error.
			String command = "start";
			if (args.length > 0) {
				command = args[args.length - 1];
			}
			if (command.equals("start")) {
				logger.info("Start server");
				// init must finish before startServer, because the threads rely on the system
				// properties and directories it sets up; if init throws, no thread is started.
				daemon.init();
				daemon.startServer();
			} else if (command.equals("stop")) {
				logger.info("Stop server");
				daemon.checkBootParam();
				daemon.stopServer();
			}else{
				logger.error("Bootstrap: command \"" + command + "\" does not exist.");
				logger.error("exit");
			}				
		} catch (Throwable t) {
			// Every failure in either path, including the bare Exception from checkBootParam, ends
			// up here and is printed, after which main returns normally.
			t.printStackTrace();
		}
	}

	public void init() throws Exception {
		// Runs first because both the config file path and the data path are built from
		// moia.base.path.
		checkBootParam();

		this.initByCfgFile();

		this.createDataDir();
	}

	private void initByCfgFile() throws Exception {
		String moiaBasePath = System.getProperty("moia.base.path");
		String confFilePath = moiaBasePath + File.separator + "conf"
				+ File.separator + "config.properties";
		Properties prop = new Properties();
		InputStream is = new BufferedInputStream(new FileInputStream(
				confFilePath));
		prop.load(is);
		String serverIp = prop.getProperty("server.ip.address");
		String serverSocketPort = prop.getProperty("server.socket.port");
		String backupServerIp = prop.getProperty("multi.server.ip.address");
		String backupServerSocketPort = prop.getProperty("multi.server.socket.port");
		// A multi-server cluster needs both the backup address and port to be non-empty; if either
		// is missing or blank, the agent runs as a single server and the multi.server.* system
		// properties are not set.
		if(null==backupServerIp || "".equals(backupServerIp) || null==backupServerSocketPort ||"".equals(backupServerSocketPort)){
			GlobalConstants.serverClusterType = "single";
			logger.info("Server cluster type:single server");
		}else{
			GlobalConstants.serverClusterType = "multi";
			logger.info("Server cluster type:multi server");
			System.setProperty("multi.server.ip.address", backupServerIp);
			System.setProperty("multi.server.socket.port", backupServerSocketPort);
		}
		
		GlobalConstants.avbServerIp = serverIp;
		// A missing or non-numeric server.socket.port throws NumberFormatException here, which
		// aborts startup.
		GlobalConstants.avbServerPort = Integer.parseInt(serverSocketPort);
		String agentSocketPort = prop.getProperty("agent.socket.port");
		// System.setProperty throws NullPointerException for a null value, so server.ip.address,
		// agent.socket.port, status.loop.between and job.log.level, which have no defaults, must
		// be present in the file.
		System.setProperty("server.ip.address", serverIp);
		System.setProperty("server.socket.port", serverSocketPort);
		System.setProperty("agent.socket.port", agentSocketPort);
		System.setProperty("agent.socket.encode",
				prop.getProperty("agent.socket.encode", "GBK"));
		System.setProperty("ds.execute.mode",
				prop.getProperty("ds.execute.mode", "API"));
		System.setProperty("ds.multi.invok",
				prop.getProperty("ds.multi.invok", ""));
		System.setProperty("ds.limit.warn", prop.getProperty("ds.limit.warn", ""));
		System.setProperty("status.loop.between", prop.getProperty("status.loop.between"));
		System.setProperty("status.loop.times", prop.getProperty("status.loop.times", ""));
		System.setProperty("job.log.level", prop.getProperty("job.log.level"));
		System.setProperty("oracle.proc.dba", prop.getProperty("oracle.proc.dba", "0"));
		System.setProperty("sigar.switch", prop.getProperty("sigar.switch","1"));
		is.close();
	}

	/**
	 * Throws a plain Exception after logging which -D property is missing; log.root is checked
	 * first, so only the first missing property is reported.
	 */
	private void checkBootParam() throws Exception {
		if (System.getProperty("log.root") == null) {
			logger.error("Cannot found boot param -Dlog.root");
			throw new Exception();
		}
		if (System.getProperty("moia.base.path") == null) {
			logger.error("Cannot found boot param -Dmoia.base.path");
			throw new Exception();
		}
	}

	/**
	 * mkdir creates one level only, so moia.base.path must already exist, and data is created
	 * before its four subdirectories; mkdir's result is not checked, so a failed creation shows up
	 * only when files are later written there.
	 */
	private void createDataDir() throws Exception {
		String moiaBasePath = System.getProperty("moia.base.path", "./");
		String moiaDataPath = moiaBasePath + File.separator + "data";
		String aptFilePath = moiaDataPath + File.separator + "apt_file";
		String jobInfoFilePath =  moiaDataPath + File.separator + "job_info";
		String jobRunFilePath = moiaDataPath + File.separator + "job_run";
		String jobResendFilePath = moiaDataPath + File.separator + "job_resend";
		File dirFile = new File(moiaDataPath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			dirFile.mkdir();
		}
		dirFile = new File(aptFilePath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			dirFile.mkdir();
		}
		dirFile = new File(jobInfoFilePath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			dirFile.mkdir();
		}
		dirFile = new File(jobRunFilePath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			dirFile.mkdir();
		}
		dirFile = new File(jobResendFilePath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			dirFile.mkdir();
		}
		// These are the paths MoiaUtil.getBasePath looks up by type key.
		System.setProperty("ds.apt.file.path", aptFilePath);
		System.setProperty("job.info.file.path", jobInfoFilePath);
		System.setProperty("job.run.file.path", jobRunFilePath);
		System.setProperty("job.resend.file.path", jobResendFilePath);
	}

	/**
	 * Returns right after starting both threads; they inherit non-daemon status from the main
	 * thread, so the JVM keeps running after main returns.
	 */
	public void startServer() throws Exception {
		Thread mClmThread = new Thread(new MClmThread(), "MClmThread");
		mClmThread.start();
		Thread mCtrlThread = new Thread(new MCtrlThread(), "MCtrlThread");
		mCtrlThread.start();
	}

	public void stopServer() throws Exception {
		Properties prop = new Properties();
		String moiaBasePath = System.getProperty("moia.base.path");
		// Unlike checkBootParam, this also rejects an empty path, and it exits the JVM with status
		// 1.
		if(moiaBasePath==null || "".equals(moiaBasePath)){
			System.out.println("Cannot find env:moia.base.path,program will exit");
			System.exit(1);
		}
		String confFilePath = moiaBasePath + File.separator + "conf"
				+ File.separator + "config.properties";
		
		String agentIp = "";
		String agentSocketPort = "";
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(confFilePath));
			prop.load(is);
			agentIp = prop.getProperty("agent.ip.address");
			agentSocketPort = prop.getProperty("agent.socket.port");
			is.close();

			// A parseInt failure here is a NumberFormatException, not an IOException, so it
			// escapes this catch and is printed by main.
			Socket client = new Socket(agentIp,Integer.parseInt(agentSocketPort));
			Writer writer = new OutputStreamWriter(client.getOutputStream());
			String msgBodyLenStr;
		
			// stop command, prefixed with its body length as four digits
			msgBodyLenStr = String.format("%04d", SysConstants.SYS_EXIT.length());
			
			// The prefix counts characters, so a 4-character body is sent as "0004" followed by
			// the body, written in the platform default charset; closing the writer closes the
			// socket's output stream and with it the socket.
			writer.write(msgBodyLenStr + SysConstants.SYS_EXIT);
			writer.flush();
			writer.close();
			logger.info("Server has been stopped");
		} catch (IOException ex) {
			logger.error("Stop server failed");
			ex.printStackTrace();
			System.exit(1);
		}		
	}
	
}

/*
 * Writes a job's trace lines. Each call reopens the trace file in append mode, writes one line
 * with a timestamp and level tag plus any stack trace, and closes the file again. write is
 * synchronized, so threads sharing one logger do not interleave their lines. The output path is
 * only stored and handed out for other code to write to.
 */
package com.seltaza.moia.control.agent.log4j;

import com.seltaza.moia.control.agent.constants.SysConstants;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 作业跟踪日志，写入作业的.trc文件
 * 级别取自job.log.level：1-error，2-info，3-debug
 */
public class JobLogger {

	private static Logger logger = Logger.getLogger(JobLogger.class);

	/**
	 * 跟踪文件路径
	 */
	private String tracePath;

	/**
	 * 作业输出(.log)文件路径
	 */
	private String outputPath;

	/**
	 * 日志级别
	 */
	private int level = SysConstants.JOB_LOG_LEVEL_INFO;

	public JobLogger(String tracePath, String outputPath) {
		this.tracePath = tracePath;
		this.outputPath = outputPath;
		try {
			// A missing property also makes parseInt throw NumberFormatException, so both unset
			// and non-numeric values keep the info default.
			this.level = Integer.parseInt(System.getProperty("job.log.level"));
		} catch (NumberFormatException e) {
			logger.info("job.log.level not set, use info");
		}
	}

	public String getOutputPath() {
		return outputPath;
	}

	public void error(String msg) {
		write(SysConstants.JOB_LOG_LEVEL_ERROR, "ERROR", msg, null);
	}

	public void info(String msg) {
		write(SysConstants.JOB_LOG_LEVEL_INFO, "INFO", msg, null);
	}

	public void info(String msg, Throwable t) {
		write(SysConstants.JOB_LOG_LEVEL_INFO, "INFO", msg, t);
	}

	public void debug(String msg) {
		write(SysConstants.JOB_LOG_LEVEL_DEBUG, "DEBUG", msg, null);
	}

	/**
	 * 级别不高于设置级别时追加一行
	 */
	private synchronized void write(int msgLevel, String levelName, String msg, Throwable t) {
		// A message is kept only when its level constant is not above the configured one, so a
		// lower setting drops the more verbose calls.
		if (msgLevel > level) {
			return;
		}
		try {
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(tracePath, true), SysConstants.SYS_DEF_ENCODING));
			pw.println(new SimpleDateFormat(SysConstants.STD_TIME_FORMAT).format(new Date())
					+ " [" + levelName + "] " + msg);
			if (t != null) {
				t.printStackTrace(pw);
			}
			pw.close();
		} catch (IOException e) {
			logger.error("Write job trace failed:" + tracePath, e);
		}
	}
}

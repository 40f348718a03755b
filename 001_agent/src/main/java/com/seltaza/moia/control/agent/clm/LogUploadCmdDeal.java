/*
 * Streams a requested text file back over the session. Field 1 of the request names the path and
 * optional field 4 names the charset. After checking that the file exists and lies under the log
 * root, each line is sent as continue-flagged chunks of at most 1024 characters, and then one
 * empty success message follows; any failure sends one fail-flagged reply instead.
 */
package com.seltaza.moia.control.agent.clm;

import com.seltaza.moia.control.agent.constants.SysConstants;
import com.seltaza.moia.control.agent.util.MoiaUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * 日志上送命令处理
 * 文件内容按行读取，每次最多发送1024个字符
 */
public class LogUploadCmdDeal extends AbstractRecCmdDeal {

	private static Logger logger = Logger.getLogger(LogUploadCmdDeal.class);
	
	@Override
	public void cmdDeal(String msgContent, IoSession session) {
		// 获取需要查找文件路径
		String logFilePath = msgContent.split(SysConstants.MSG_BODY_SPLIT_SEPARATOR)[1];
		logger.info("Job log path:" + logFilePath);
		// 获取编码格式
		String encoding = "UTF-8";
		// A request with fewer than five fields throws here and keeps the UTF-8 default.
		try {
			encoding = msgContent.split(SysConstants.MSG_BODY_SPLIT_SEPARATOR)[4];
		} catch (Exception e) {
			logger.info("Not set encode,use UTF-8");
		}
		logger.info("Encoding is:" + encoding);
		File logFile = new File(logFilePath);
		// A missing file and a path outside the log root get the same reply, and nothing else is
		// sent for the request.
		if (!logFile.exists() || !isUnderLogRoot(logFile)) {
			String sendMsg = MoiaUtil.getReturnMsg(SysConstants.MSG_FAIL_FLAG, "File not exists!",true);
			logger.info("Return message:" + sendMsg);
			session.write(sendMsg);
			return;
		}
		
		FileInputStream fis = null;
		try {
			// 读取文件，返回文件内容
			fis = new FileInputStream(logFile);
			InputStreamReader isr = new InputStreamReader(fis,encoding);
			BufferedReader br = new BufferedReader(isr);
			String line;
			
			while((line = br.readLine()) != null) {
				// readLine drops the line terminator, so "\n" is put back and counts toward the
				// 1024-character limit.
				line += SysConstants.FILE_LINE_END;
				// 每次发送不能超过1024个字符，超过则断行
				int maxLen = 1024;
				int length = line.length();
				
				if (length <= maxLen) {
					String sendMsg = MoiaUtil.getReturnMsg(SysConstants.MSG_CONTINUE_FLAG, line,true);
					List<String> sendList = new ArrayList<String>();
					sendList.add(encoding);
					sendList.add(sendMsg);
					// Each chunk goes out as a list holding the encoding and then the message,
					// while the final replies are bare strings.
					session.write(sendList);
				} else {
					// Example: a 2500-character line plus its newline is 2501 characters and is
					// sent as [0,1024), [1024,2048) and [2048,2501); the min call clamps the last
					// end.
					int begin = 0;
					int end = maxLen;
					while (begin < length) {
						String sendMsg = MoiaUtil.getReturnMsg(SysConstants.MSG_CONTINUE_FLAG, line.substring(begin, end),true);
						List<String> sendList = new ArrayList<String>();
						sendList.add(encoding);
						sendList.add(sendMsg);
						session.write(sendList);
						begin  += maxLen;
						end += maxLen;
						end = Math.min(end, length);
					}
				}
			}
			br.close();
			isr.close();
		} catch (Exception e) {
			logger.info("File read error", e);
			String sendMsg = MoiaUtil.getReturnMsg(SysConstants.MSG_FAIL_FLAG, "File read error!",true);
			logger.info("Return message:" + sendMsg);
			session.write(sendMsg);
			// Chunks already written stay sent, so a fail reply can follow continue messages.
			return;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		logger.info("Log file read finish.");
		String sendMsg = MoiaUtil.getReturnMsg(SysConstants.MSG_SUCC_FLAG, "",true);
		logger.info("Return message:" + sendMsg);
		session.write(sendMsg);
	}
	
	/**
	 * 判断文件是否位于日志根目录下，未配置日志根目录时不限制
	 */
	private static boolean isUnderLogRoot(File file) {
		String logRoot = System.getProperty(SysConstants.LOG_ROOT_PROP);
		if (logRoot == null || logRoot.trim().isEmpty()) {
			return true;
		}
		// Canonical paths resolve "..", "." and symbolic links, and the trailing separator stops
		// /var/log2 from matching a root of /var/log.
		try {
			String base = new File(logRoot).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			logger.info("Resolve log path error", e);
			// A path that cannot be resolved counts as outside the root.
			return false;
		}
	}
	
	/**
	 * 超长内容分段处理，始终返回null
	 */
	public static String get1024(String content) {
		int maxLen = 1024;
		int length = content.length();
		if (length > maxLen) {
			int begin = 0;
			int end = maxLen;
			while(begin>length){
				content.substring(begin, end);
				begin  += maxLen;
				end += maxLen;
			}
		}
		return null;
	}
}

/*
 * Static helpers shared by the agent: JDBC connections built from URL templates, job and log file
 * paths, per-job state files, date checks, a character-substitution password transform and
 * pipe-delimited status messages. On first use of the class, its static initializer reads
 * conf/database.xml under moia.base.path, fills GlobalConstants.dbsXmlList and loads each listed
 * driver class. getConnection later looks up its URL templates in that list. The job file helpers
 * find their directories through getBasePath, which reads the system properties
 * Bootstrap.createDataDir sets, so those must be set first. Job files are named jobName.instNum
 * inside the directory chosen by a type key.
 */
package com.seltaza.moia.control.agent.util;

import com.seltaza.moia.control.agent.constants.GlobalConstants;
import com.seltaza.moia.control.agent.constants.JobConstants;
import com.seltaza.moia.control.agent.deal.dbsjob.DatabaseXml;
import com.seltaza.moia.control.agent.model.AbstractTransJob;
import com.seltaza.moia.control.agent.model.JobExecResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MoiaUtil {

	/**
	 * Alphabet for moiaEncrypte and moiaDecrypt; both map characters by their index here, so
	 * changing its content or order makes values stored earlier decode differently.
	 */
	public static String moiaPwdKey = "nopqjklmrstuvwxyzABCDOPVW.XYZ12345EFGH/"
			+ "IJKLMN67-98acQRST_Ubd0egfhi";

	static {
		// Runs once, on first use of the class, and so depends on moia.base.path already being
		// set.
		try {
			String moiaBasePath = System.getProperty("moia.base.path");
			String dbsFilePath = moiaBasePath + File.separator + "conf"
					+ File.separator + "database.xml";
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(dbsFilePath);
			document.getDocumentElement().normalize();

			NodeList list = document.getElementsByTagName("server");
			for (int i = 0; i < list.getLength(); i++) {
				Element element = (Element) list.item(i);
				DatabaseXml dbsxml = new DatabaseXml();
				dbsxml.setId(element.getElementsByTagName("id").item(0)
						.getTextContent());
				dbsxml.setName(element.getElementsByTagName("name").item(0)
						.getTextContent());
				dbsxml.setUrl(element.getElementsByTagName("url").item(0)
						.getTextContent());
				dbsxml.setJar(element.getElementsByTagName("jar").item(0)
						.getTextContent());
				// The entry is added before its driver is loaded, so if Class.forName fails, that
				// entry stays in the list while the class itself fails to initialize.
				GlobalConstants.dbsXmlList.add(dbsxml);
				Class.forName(dbsxml.getJar());
				System.out.println("succ - > DB:" + dbsxml.getName() + ",jar:"
						+ dbsxml.getJar());
			}
			System.out.println("ALL class set ok");
		} catch (ClassNotFoundException e) {
			// A missing driver class makes class initialization fail, so later uses of MoiaUtil
			// fail too. Other errors, such as a missing file or a server element lacking one of
			// the four tags (item(0) is then null), are only printed, and the list keeps the
			// servers read so far.
			throw new ExceptionInInitializerError(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses with the src pattern and reformats with des; for example, "yyyyMMdd" to "yyyy-MM-dd"
	 * only inserts the dashes. Text that does not match src throws ParseException.
	 */
	public static String transDateFormat(String dateStr, String src, String des)
			throws ParseException {
		SimpleDateFormat srcSdf = new SimpleDateFormat(src);
		Date date = srcSdf.parse(dateStr);
		SimpleDateFormat desSdf = new SimpleDateFormat(des);
		return desSdf.format(date);
	}

	private static void initDbsXmlFile() throws Exception {
		String moiaBasePath = System.getProperty("moia.base.path");
		String dbsFilePath = moiaBasePath + File.separator + "conf"
				+ File.separator + "database.xml";
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		Document document = builder.parse(dbsFilePath);
		document.getDocumentElement().normalize();

		NodeList list = document.getElementsByTagName("server");
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			DatabaseXml dbsxml = new DatabaseXml();
			dbsxml.setId(element.getElementsByTagName("id").item(0)
					.getTextContent());
			dbsxml.setName(element.getElementsByTagName("name").item(0)
					.getTextContent());
			dbsxml.setUrl(element.getElementsByTagName("url").item(0)
					.getTextContent());
			dbsxml.setJar(element.getElementsByTagName("jar").item(0)
					.getTextContent());
		}
	}

	/**
	 * Builds log.root/<first 8 characters of startTime>/JOB_LOG_DIR/<task node name>, creating
	 * each missing level in turn because mkdir does not create parents; startTime needs at least 8
	 * characters. For job J, instance 2 and start time T, the name is J.2.T.log or
	 * MTaskDeal.J.2.T.trc. Any other type leaves the name empty, so the path ends with the
	 * separator. Only the path is returned; no file is created.
	 */
	public static String createJobLogPath(AbstractTransJob transJob,
			String startTime, String type) {
		String startDate = startTime.substring(0, 8);
		String logRoot = System.getProperty("log.root");
		String dirPath = logRoot + File.separator + startDate;
		File dirFile = new File(dirPath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			dirFile.mkdir();
		}
		dirPath += File.separator + JobConstants.JOB_LOG_DIR;
		dirFile = new File(dirPath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			dirFile.mkdir();
		}
		dirPath += File.separator + transJob.getTaskNodeName();
		dirFile = new File(dirPath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			dirFile.mkdir();
		}
		String fileName = "";
		if (type.equals(".log")) {
			fileName = transJob.getJobName() + "." + transJob.getInstNum()
					+ "." + startTime + ".log";
		} else if (type.equals(".trc")) {
			fileName = "MTaskDeal." + transJob.getJobName() + "."
					+ transJob.getInstNum() + "." + startTime + ".trc";
		}
		return dirPath + File.separator + fileName;
	}

	public static Connection getConnection(String dbType, String ipAddr,
			String port, String sid, String user, String password)
			throws SQLException {
		String url = "";
		for (int i = 0; i < GlobalConstants.dbsXmlList.size(); i++) {
			DatabaseXml dbsxml = GlobalConstants.dbsXmlList.get(i);
			// Only the first entry whose id equals dbType is used; with no match, url stays empty
			// and null is returned rather than an exception.
			if (dbType.equals(dbsxml.getId())) {
				// For a comma-separated pair, the first [IPADDR] placeholder gets the first
				// address and every later one gets the second; for example, "h1,h2" fills a
				// two-host template as h1 then h2. Any addresses after the second are ignored.
				if (ipAddr.contains(",")) {
					String[] ipAddrList = ipAddr.split(",");
					url = dbsxml.getUrl().replace("[PORT]", port)
							.replace("[DBNAME]", sid)
							.replaceFirst("\\[IPADDR\\]", ipAddrList[0])
							.replace("[IPADDR]", ipAddrList[1]);

				} else {
					url = dbsxml.getUrl().replace("[IPADDR]", ipAddr)
							.replace("[PORT]", port).replace("[DBNAME]", sid);
				}
				break;
			}
		}

		if (!url.equals("")) {
			return DriverManager.getConnection(url, user, password);
		} else {
			return null;
		}
	}

	/**
	 * The connection is closed in finally, so it is closed even when closing the statement fails;
	 * nulls are skipped and close errors are only printed.
	 */
	public static void closeConn(Statement st, Connection conn) {
		try {
			if (st != null) {
				st.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Maps the four type keys to the directories published as system properties at startup. Any
	 * other key, or a property not yet set, gives null, which the job file helpers pass on as
	 * their own null result.
	 */
	public static String getBasePath(String fileType) {
		String basePath;
		if ("dsApt".equals(fileType)) {
			basePath = System.getProperty("ds.apt.file.path");
		} else if ("jobInfo".equals(fileType)) {
			basePath = System.getProperty("job.info.file.path");
		} else if ("jobRun".equals(fileType)) {
			basePath = System.getProperty("job.run.file.path");
		} else if ("jobResend".equals(fileType)) {
			basePath = System.getProperty("job.resend.file.path");
		} else {
			basePath = null;
		}
		return basePath;
	}

	/**
	 * Reads every line of basePath/jobName.instNum into a list; a missing file throws
	 * FileNotFoundException, and an empty file gives an empty list.
	 */
	public static List<String> getJobFileContent(String fileType,
			String jobName, String instNum) throws IOException {
		String basePath = getBasePath(fileType);
		if (basePath == null) {
			return null;
		}
		List<String> lineList = new ArrayList<String>();
		String filePath = basePath + File.separator + jobName + "." + instNum;
		BufferedReader bufReader = new BufferedReader(new FileReader(filePath));
		String line;
		while ((line = bufReader.readLine()) != null) {
			lineList.add(line);
		}
		bufReader.close();
		return lineList;
	}

	public static String writeJobRunFile(String fileType, String jobName,
			String instNum, String content, boolean append) throws IOException {
		String basePath = getBasePath(fileType);
		if (basePath == null) {
			return null;
		}
		String filePath = basePath + File.separator + jobName + "." + instNum;
		BufferedWriter bufWriter = new BufferedWriter(new FileWriter(filePath,
				append));
		// In append mode, a line break is written before the content so each call adds a new line,
		// which leaves the first line blank on an empty file; without append, the file is replaced
		// by the content.
		if (append) {
			bufWriter.newLine();
		}
		bufWriter.write(content);
		bufWriter.flush();
		bufWriter.close();
		return filePath;
	}
	
	
	/**
	 * Same append and overwrite rules as writeJobRunFile, but for a path given directly; returns
	 * that same path.
	 */
	public static String writeToFile(String filePath,String content,boolean append) throws IOException{
		
		BufferedWriter bufWriter = new BufferedWriter(new FileWriter(filePath,
				append));
		if (append) {
			bufWriter.newLine();
		}
		bufWriter.write(content);
		bufWriter.flush();
		bufWriter.close();
		return filePath;
	}

	public static String deleteJobRunFile(String fileType, String jobName,
			String instNum) {
		String basePath = getBasePath(fileType);
		if (basePath == null) {
			return null;
		}
		String filePath = basePath + File.separator + jobName + "." + instNum;
		File file = new File(filePath);
		// The result of delete is not checked, so the path is returned whether or not a file
		// existed or was removed.
		file.delete();
		return filePath;
	}

	/**
	 * Deletes depth-first, children before their directory, because File.delete fails on a
	 * non-empty directory. At the first child that cannot be deleted it returns false, and
	 * whatever was already removed stays removed. A plain file is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			for (File childFile : children) {
				boolean success = deleteDir(childFile);
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	public static int daysBetween(String fromDay, String toDay,
			SimpleDateFormat sdf) throws ParseException {
		Date fromDate = sdf.parse(fromDay);
		Date toDate = sdf.parse(toDay);
		long intervalMilli = toDate.getTime() - fromDate.getTime();
		// Integer division truncates toward zero, so partial days are dropped: 36 hours apart
		// gives 1 and -36 hours gives -1, and the result is negative when toDay is earlier.
		return (int) (intervalMilli / (24 * 60 * 60 * 1000));
	}

	public static boolean isValidDate(String dateStr, SimpleDateFormat format) {
		try {
			// This changes the caller's formatter and stays in effect after return; non-lenient
			// parsing makes out-of-range fields such as month 13 fail instead of rolling over.
			// parse reads only as far as the pattern needs, so text after a valid date still
			// returns true.
			format.setLenient(false);
			format.parse(dateStr);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	// guesses the file encoding from its first two bytes (byte order mark)
	public static String getFileCode(String filePath) throws IOException {
		BufferedInputStream bin = new BufferedInputStream(new FileInputStream(
				filePath));
		// Two reads combine the first two bytes into one 16-bit value; for example, bytes EF BB
		// give 0xefbb. An empty file reads -1 twice, giving -257, which matches no case, so GBK is
		// returned.
		int bom = (bin.read() << 8) + bin.read();
		String code = null;
		switch (bom) {
		case 0xefbb:
			code = "UTF-8";break;
		case 0xfffe:
			code = "Unicode";break;
		case 0xfeff:
			code = "UTF-16BE";break;
		default:
			code = "GBK";break;
		}
		bin.close();
		return code;
	}

	/**
	 * Any sep argument, true or false, adds a leading "|": ("0","ok") gives "0|ok" and
	 * ("0","ok",false) gives "|0|ok".
	 */
	public static String getReturnMsg(String succFlag, String desc,boolean...sep) {
		StringBuffer returnMsg = new StringBuffer();
		if(sep.length>0)returnMsg.append("|");
		returnMsg.append(succFlag);
		returnMsg.append("|");
		returnMsg.append(desc);
		return returnMsg.toString();
	}
	
	
	// shifts each character found in moiaPwdKey forward by its position + 1; others are kept
	public static String moiaEncrypte(String passwd){
		// Null or empty input gives an empty string.
		if(passwd==null || "".equals(passwd)){
			return "";
		}
		String encryptedStr = "";
		for(int i=0;i<passwd.length();i++){
			int j;
			for(j=0;j<moiaPwdKey.length();j++){
				if(passwd.charAt(i) == moiaPwdKey.charAt(j)){
					// Position i adds i + 1 to the key index, wrapping modulo the key length; for
					// example, a character at key index 5 becomes the key character at index 6 in
					// position 0 and at index 8 in position 2.
					j = (j+i+1)%moiaPwdKey.length();
					encryptedStr += moiaPwdKey.charAt(j);
					break;
				}
			}
			// j equals the key length only when no match was found, since after a match it is set
			// below the length; such characters pass through unchanged.
			if(j == moiaPwdKey.length()){
				encryptedStr += passwd.charAt(i);
			}
		}			
		return encryptedStr;
	}
	
	
	// reverses moiaEncrypte
	public static String moiaDecrypt(String encryptedStr){
		if(encryptedStr==null || "".equals(encryptedStr)){
			return "";
		}
		String passwd = "";
		for(int i=0;i<encryptedStr.length();i++){
			int j;
			for(j=0;j<moiaPwdKey.length();j++){
				if(encryptedStr.charAt(i) == moiaPwdKey.charAt(j)){
					// Subtracts i + 1 to undo the forward shift, and adds the key length once when
					// the index goes negative; for example, index 1 at position 2 gives -2, then
					// the length minus 2.
					j = j-i-1;
					if(j<0){
						j = j+moiaPwdKey.length();
					}else{
						j = j%moiaPwdKey.length();
					}
					passwd += moiaPwdKey.charAt(j);
					break;
				}
			}
			// As in moiaEncrypte, a character missing from the key leaves j at the key length and
			// is copied unchanged.
			if(j == moiaPwdKey.length()){
				passwd += encryptedStr.charAt(i);
			}
		}			
		return passwd;
	}
	
	
	
	/**
	 * Leading "|" and then "|"-separated fields in this order: command code, job name, instance
	 * number, deal date, status, return code, return message, start time, and end time taken as
	 * the current time in yyyy/MM/dd HH:mm:ss.
	 */
	public static String getJobStatSendMsg(AbstractTransJob transJob,String jobExecStat,JobExecResult jobExecResult,String startTime){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String jobEndTime = sdf.format(new Date());
		StringBuffer sendMessage = new StringBuffer();
		sendMessage.append("|");
		sendMessage.append(JobConstants.JOB_CMD_TYPE.get("CMD_JOB_STAT"));
		sendMessage.append("|");
		sendMessage.append(transJob.getJobName());
		sendMessage.append("|");
		sendMessage.append(transJob.getInstNum());
		sendMessage.append("|");
		sendMessage.append(transJob.getDealDate());
		sendMessage.append("|");
		sendMessage.append(jobExecStat);
		sendMessage.append("|");
		sendMessage.append(jobExecResult.getJobReturnCode());
		sendMessage.append("|");
		sendMessage.append(jobExecResult.getJobReturnMessage());
		sendMessage.append("|");
		sendMessage.append(startTime);
		sendMessage.append("|");
		sendMessage.append(jobEndTime);
		return sendMessage.toString();
	}
	
	
	
	/**
	 * Same layout as getJobStatSendMsg, but with the plug-status command code and only job name,
	 * instance number, status and the current time as the modify time.
	 */
	public static String getPlugJobSendMsg(AbstractTransJob transJob, String dealingStat){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String modifyTime = sdf.format(new Date());
		StringBuffer sendMessage = new StringBuffer();
		sendMessage.append("|");
		sendMessage.append(JobConstants.JOB_CMD_TYPE.get("CMD_PLUG_STAT"));
		sendMessage.append("|");
		sendMessage.append(transJob.getJobName());
		sendMessage.append("|");
		sendMessage.append(transJob.getInstNum());
		sendMessage.append("|");
		sendMessage.append(dealingStat);
		sendMessage.append("|");
		sendMessage.append(modifyTime);
		return sendMessage.toString();
	}

}

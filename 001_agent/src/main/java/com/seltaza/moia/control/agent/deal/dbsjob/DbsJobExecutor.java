/*
 * Runs one database stored procedure or function described by a DbsTransJob and turns its outcome
 * into a JobExecResult. The connection string gives the address, the port and an optional sid, and
 * the decrypted password is adjusted by database type. A JDBC call escape is then built with one
 * placeholder per parameter whose prefix is not F, plus a leading return slot when any parameter
 * has prefix F. Inputs are bound and outputs registered in list order, the call runs, and outputs
 * are read back in the same order and appended to the job's log file, with the F or R value
 * becoming the return code. Exceptions inside the try produce an unfinished result carrying the
 * DEAL_ERROR code.
 */
package com.seltaza.moia.control.agent.deal.dbsjob;

import com.seltaza.moia.control.agent.constants.JobConstants;
import com.seltaza.moia.control.agent.constants.SysConstants;
import com.seltaza.moia.control.agent.deal.AbstractJobExecutor;
import com.seltaza.moia.control.agent.log4j.JobLogger;
import com.seltaza.moia.control.agent.model.JobExecResult;
import com.seltaza.moia.control.agent.model.JobParam;
import com.seltaza.moia.control.agent.util.MoiaUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 调度作业执行类
 * 
 */
public class DbsJobExecutor extends AbstractJobExecutor
{	
	private DbsTransJob 	dbsTransJob;
	/**
	 * Written as the session's CLIENT_INFO on Oracle when the oracle.proc.dba system property is
	 * "1".
	 */
	private String 			threadName;
	/**
	 * Supplies the log messages and, through getOutputPath, the file that parameter values and
	 * errors are appended to.
	 */
	private JobLogger 		logger;
	
	public DbsJobExecutor(DbsTransJob dbsTransJob, String threadName, JobLogger logger) 
	{
		super();
		this.dbsTransJob 	= dbsTransJob;
		this.threadName		= threadName;  
		this.logger			= logger;
	}
	
	@Override
	public JobExecResult execute() 
	{
		logger.info("Execute job start");
		// Default pattern for eight-character date inputs; replaced below for four- or
		// six-character values.
		SimpleDateFormat 			sdf			= new SimpleDateFormat("yyyyMMdd");
		JobExecResult 				jobExecResult= new JobExecResult();
		// Starts as finished with return code 0; only an F or R out value or a caught exception
		// changes this.
		jobExecResult.setJobFinish(true);
		jobExecResult.setJobReturnCode(0);
		
		String dbConnStr 			= dbsTransJob.getDbsName();
		logger.info("Dbs ip:port:sid is:" + dbConnStr);
		
		// Split on MSG_PARAM_SEPARATOR into ip, port and, when present, a third part used as the
		// sid; this runs before the try, so a string with fewer than two parts throws
		// ArrayIndexOutOfBoundsException to the caller.
		String[] dbConnAry 		= dbConnStr.split(SysConstants.MSG_PARAM_SEPARATOR);
		String  ipAddr 			= dbConnAry[0];
		String  port   			= dbConnAry[1];
		String  sid    			= "";
		logger.info("dbtype:" + dbsTransJob.getDbType());
		if(dbConnAry.length == 3){
			sid    = dbConnAry[2];
		}
		logger.info("moiaDecrypt");
		String dbsPwd  = MoiaUtil.moiaDecrypt(dbsTransJob.getDbsPwd());
		// Passwords holding any character other than ASCII letters and digits get type-specific
		// handling.
		if(!dbsPwd.matches("^[A-Za-z0-9]+$")){
			if(dbsTransJob.getDbType().equals("MYSQL")||dbsTransJob.getDbType().equals("8")){
				try {
					URLEncoder.encode(dbsPwd, "utf-8");
				} catch (UnsupportedEncodingException e) {
					logger.info("", e);
				}
			}
			// Oracle types (ORACLE or 1) get the password wrapped in double quotes, the Oracle
			// form for a password with special characters.
			if(dbsTransJob.getDbType().equals("ORACLE")||dbsTransJob.getDbType().equals("1")){
				dbsPwd = "\""+dbsPwd+"\"";
			}
		}
		logger.info("moiaDecrypt");
		Connection 				conn 			= null;
		CallableStatement   	statement 		= null;
		boolean					isFunc			= false;	
		int						paramNum		= 0;
		String					jobLogPath		= logger.getOutputPath();
		BufferedWriter 			bw 				= null;
		
		
		try 
		{
			logger.info("BufferedWriter");
			// Opened in append mode as UTF-8, so parameter lines are added after the job's
			// existing log output.
			bw					= new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
					jobLogPath, true), "UTF-8"));
			logger.debug("Get connection");
			conn				= MoiaUtil.getConnection(dbsTransJob.getDbType(), ipAddr, port, sid, 
						dbsTransJob.getDbsUser(), dbsPwd);
			logger.debug("Connect success");
			
			/**
			 * 如果具备DBA权限，则在此设置CLIENT_INFO以便干预数据库作业
			 */
			String oracleProcDba = System.getProperty("oracle.proc.dba");
			// Tags the session so it can be found in GV$SESSION by CLIENT_INFO, as DbsJobStopper
			// does.
			if((dbsTransJob.getDbType().equals("ORACLE")||dbsTransJob.getDbType().equals("1"))
					&& "1".equals(oracleProcDba))
			{	
				logger.info("Execute sp by dba");
				String sql		= "{call sys.dbms_application_info.set_client_info(?)}";
				logger.info("Execute sql:" + sql);
				statement		= conn.prepareCall(sql);
				statement.setString(1, threadName);	
				statement.execute(); 
				// Closed here because the same variable is reused for the main call below.
				statement.close();
			}
			/**
			 * 判断是否带有返回参数
			 */
			for(int i = 0; i < dbsTransJob.getJobParam().size(); i++)
			{
				JobParam jobParam		= dbsTransJob.getJobParam().get(i);
				// Prefix F marks the function return value, which takes the leading "? =" slot
				// instead of a placeholder inside the parentheses.
				if(jobParam.getParamProfix().equals("F"))
				{
					isFunc				= true;		
				}	
			}
			String 	preParamStr		= "";
			paramNum				= dbsTransJob.getJobParam().size();
			if(isFunc){
				// Example: parameters with prefixes I, O and F give isFunc true and paramNum 2, so
				// the placeholder string becomes "?,?".
				paramNum			= paramNum - 1;
			}
			
			/**
			 * 生成参数占位符
			 */
			if(paramNum > 0)
			{
				// Adds a comma after every ? except the last; for paramNum 3 the string grows
				// "?,", "?,?,", "?,?,?". A count of 0 leaves it empty.
				while(paramNum > 0)
				{
					paramNum		= paramNum - 1;
					if(paramNum > 0)
					{
						preParamStr	= preParamStr + "?,";
					}
					else
					{
						preParamStr	= preParamStr + "?";
					}
				}
			}
			
			/**
			 * 根据是否有返回参数，组装sql
			 */
			String sql				= "";
			if(isFunc){
				// Example: funcName PKG.F with two non-F parameters gives {? = call PKG.F(?,?)}.
				sql					= "{? = call " + dbsTransJob.getFuncName() + "(" + preParamStr + ")}";
			} else {
				sql					= "{call " + dbsTransJob.getFuncName() + "(" + preParamStr + ")}";
			}
			logger.info("Sql:" + sql);
			statement				= conn.prepareCall(sql);
			
			/**
			 * 将输入参数绑定到sql，输出参数注册到java.sql.Types
			 */
			logger.debug("Set job param"); 
			// JDBC indexes start at 1; when isFunc is true, index 1 holds the return value, so
			// list parameters start at 2.
			int paramPos			= 1;
			if(isFunc){
				statement.registerOutParameter(1, Types.VARCHAR);
				paramPos			= paramPos + 1;
			}
			for(int i = 0; i < dbsTransJob.getJobParam().size(); i++)
			{
				JobParam jobParam	= dbsTransJob.getJobParam().get(i);
				// F parameters have no placeholder, so they are skipped without advancing
				// paramPos.
				if(jobParam.getParamProfix().equals("F")){
					continue;
				}
				logger.info("Param index=" + paramPos + " profix=" + jobParam.getParamProfix() 
					+ " value=" + jobParam.getParamVal() + " type=" + jobParam.getParamType());
				
				/**
				 * 输入参数
				 */
				if(jobParam.getParamProfix().equals("I"))
				{	
					// Input values are written to the job log before binding, so a value that then
					// fails to parse is still recorded.
					bw.write("Input  param[" + paramPos + "]=" + jobParam.getParamVal());
					bw.newLine();
					bw.flush();
					if(jobParam.getParamType().equals("INTEGER"))
					{
						statement.setInt(paramPos, Integer.parseInt(jobParam.getParamVal()));
					}
					else if(jobParam.getParamType().equals("DATE"))
					{
						// Slashes and dashes are removed before the length picks a pattern: 4
						// characters parse as yyyy, 6 as yyyyMM, and any other length uses the
						// yyyyMMdd default.
						String dateStr	= jobParam.getParamVal().replaceAll("/", "");
						dateStr			= dateStr.replace("-", "");
						if(dateStr.length() == 4){
							sdf			= new SimpleDateFormat("yyyy");
						} else if(dateStr.length() == 6){
							sdf			= new SimpleDateFormat("yyyyMM");
						}
						// Non-lenient parsing rejects values such as month 13 with a
						// ParseException, handled in the catch below.
						sdf.setLenient(false);
						statement.setDate(paramPos, new java.sql.Date(sdf.parse(dateStr).getTime()));
					}
					else
					{
						statement.setString(paramPos, jobParam.getParamVal());
					}
				}
				/**
				 * 输出参数
				 */
				else
				{	
					if(jobParam.getParamType().equals("INTEGER"))
					{
						statement.registerOutParameter(paramPos, Types.INTEGER);
					}
					else if(jobParam.getParamType().equals("DATE"))
					{
						statement.registerOutParameter(paramPos, Types.DATE);
					}
					else
					{
						statement.registerOutParameter(paramPos, Types.VARCHAR);
					}
				}
				paramPos			= paramPos + 1;
			}
			/**
			 * 执行sql语句
			 */
			logger.debug("Execute sql");
			statement.execute();
			logger.info("Statement execute success");
			logger.debug("Get output param");
			
			/**
			 * 获取输出参数
			 */
			paramPos				= 1;
			// Read-back uses the same indexing as binding, so each position matches the one
			// registered above.
			if(isFunc)
			{
				String retValue		= statement.getString(1);
				bw.write("Function Return param value is=" + retValue);
				bw.newLine();
				bw.flush();
				// A non-numeric function result throws NumberFormatException, so the job is
				// reported as failed.
				jobExecResult.setJobReturnCode(Integer.parseInt(retValue));
				paramPos			= paramPos + 1;
			}
			for(int i = 0; i < dbsTransJob.getJobParam().size(); i++)
			{	
				JobParam jobParam	= dbsTransJob.getJobParam().get(i);
				String outParamValue= "";
				if(jobParam.getParamProfix().equals("O") || jobParam.getParamProfix().equals("R"))
				{
					if(jobParam.getParamType().equals("INTEGER"))
					{
						outParamValue= String.valueOf(statement.getInt(paramPos));
					}
					else if(jobParam.getParamType().equals("DATE"))
					{
						// A new yyyyMMdd format is needed because sdf may have been switched to
						// yyyy or yyyyMM while inputs were bound.
						sdf			= new SimpleDateFormat("yyyyMMdd");
						outParamValue= sdf.format(statement.getDate(paramPos));						
					}
					else
					{
						outParamValue= statement.getString(paramPos);
					}
					bw.write("Output param[" + paramPos + "]=" + outParamValue);
					bw.newLine();
					bw.flush();
					
					/**
					 * 是否存在返回值
					 */
					if(jobParam.getParamProfix().equals("R"))
					{
						logger.info("Return param value is:" + outParamValue);
						// An R value is applied after any function result, so it overrides that
						// return code.
						jobExecResult.setJobReturnCode(Integer.parseInt(outParamValue));
					}
				}
				// Input parameters still advance the index even though nothing is read for them,
				// keeping positions aligned with the placeholders.
				if(!jobParam.getParamProfix().equals("F")){
					paramPos		= paramPos + 1;
				}
			}
			jobExecResult.setJobReturnMessage("Job finished");
			return jobExecResult;
		} 
		/**
		 * 异常处理
		 */
		catch(SQLException e)
		{
			logger.error("Job execute failed!");
			logger.error(e.getMessage());
			try{
				bw.write("Execute sql exception");
				bw.newLine();
				bw.write(e.getMessage());
				bw.flush();
			} catch (IOException ioe){
				logger.error("Write job log failed");
				logger.error(ioe.getMessage());
			}
			jobExecResult.setJobFinish(false);
			// Each failure branch marks the job unfinished and uses the DEAL_ERROR status code
			// parsed as an integer.
			jobExecResult.setJobReturnCode(Integer.parseInt(JobConstants.JOB_STAT_TYPE.get("DEAL_ERROR")));
			jobExecResult.setJobReturnMessage("Job execute failed!" + e.getMessage());
			return jobExecResult;		
		}
		catch(ParseException e)
		{
			logger.error("Date format error!");
			logger.error(e.getMessage());
			try{
				bw.write("Date format exception");
				bw.newLine();
				bw.write(e.getMessage());
				bw.flush();
			} catch (IOException ioe){
				logger.error("Write job log failed");
				logger.error(ioe.getMessage());
			}
			jobExecResult.setJobFinish(false);
			jobExecResult.setJobReturnCode(Integer.parseInt(JobConstants.JOB_STAT_TYPE.get("DEAL_ERROR")));
			jobExecResult.setJobReturnMessage("Date format failed!" + e.getMessage());
			return jobExecResult;		
		}
		catch(NumberFormatException e)
		{
			logger.error("Number format error!");
			logger.error(e.getMessage());
			try{
				bw.write("Number format exception");
				bw.newLine();
				bw.write(e.getMessage());
				bw.flush();
			} catch (IOException ioe){
				logger.error("Write job log failed");
				logger.error(ioe.getMessage());
			}
			jobExecResult.setJobFinish(false);
			jobExecResult.setJobReturnCode(Integer.parseInt(JobConstants.JOB_STAT_TYPE.get("DEAL_ERROR")));
			jobExecResult.setJobReturnMessage("Number format failed!" + e.getMessage());
			return jobExecResult;		
		}
		catch(Exception e)
		{
			// Catch-all for any other exception; unlike the branches above, it writes nothing to
			// the job file.
			logger.error("Job deal exception!");
			logger.error(e.getMessage());
			jobExecResult.setJobFinish(false);
			jobExecResult.setJobReturnCode(Integer.parseInt(JobConstants.JOB_STAT_TYPE.get("DEAL_ERROR")));
			jobExecResult.setJobReturnMessage("Job deal exception!" + e.getMessage());
			return jobExecResult;		
		}
		finally
		{	
			if(null != bw){
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Runs on every path, including the returns inside the catch blocks.
			MoiaUtil.closeConn(statement, conn);
		}
	}
}

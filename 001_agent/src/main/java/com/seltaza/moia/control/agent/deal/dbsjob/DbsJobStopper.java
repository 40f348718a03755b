/*
 * Stops a running Oracle procedure job by finding its database session through CLIENT_INFO and
 * killing it. Non-Oracle types, and agents where the oracle.proc.dba property is not "1", get a
 * failure message. Otherwise it connects with the job's credentials and queries GV$SESSION joined
 * to GV$PROCESS for a session whose CLIENT_INFO is jobName.instNum. It then issues ALTER SYSTEM
 * KILL SESSION on the first match, and each outcome is returned through MoiaUtil.getReturnMsg with
 * the success or fail flag.
 */
package com.seltaza.moia.control.agent.deal.dbsjob;

import com.seltaza.moia.control.agent.constants.SysConstants;
import com.seltaza.moia.control.agent.deal.AbstractJobStopper;
import com.seltaza.moia.control.agent.util.MoiaUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * 停止作业
 * 
 */
public class DbsJobStopper extends AbstractJobStopper
{
	private static Logger logger = Logger.getLogger(DbsJobStopper.class);
	private DbsTransJob dbsTransJob;
	
	public DbsJobStopper(DbsTransJob dbsTransJob) 
	{
		setDbsTransJob(dbsTransJob);
	}
	
	@Override
	public String stop() 
	{
		/**
		 * 判断数据库类型，目前仅oracle支持needdba断点
		 */
		if (!dbsTransJob.getDbType().equals("ORACLE")&&!dbsTransJob.getDbType().equals("1")) {
			String desc = dbsTransJob.getDbType() + " SP break not supported";
			logger.error(desc);
			return MoiaUtil.getReturnMsg(SysConstants.MSG_FAIL_FLAG, desc);
		}

		
		String dbConnStr = dbsTransJob.getDbsName();
		String[] dbConnAry = dbConnStr.split(SysConstants.MSG_PARAM_SEPARATOR);
		String ipAddr = dbConnAry[0];
		String port = dbConnAry[1];
		// This code needs a third part for the sid; a two-part string throws
		// ArrayIndexOutOfBoundsException before the try.
		String sid = dbConnAry[2];
		String dbsPwd = MoiaUtil.moiaDecrypt(dbsTransJob.getDbsPwd());
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			logger.debug("Get connection");
			conn = MoiaUtil.getConnection(dbsTransJob.getDbType(), ipAddr,
					port, sid, dbsTransJob.getDbsUser(), dbsPwd);
			logger.debug("Connect success");
			/**
			 * 判断是否具备DBA权限，获取sid，以便终止数据库作业
			 */
			String oracleProcDba = System.getProperty("oracle.proc.dba");
			// Checked after connecting, so the finally block still closes the connection on this
			// return.
			if (!"1".equals(oracleProcDba)) {
				String desc = "Dbs executed without dba,cannot be stopped";
				logger.error(desc);
				return MoiaUtil.getReturnMsg(SysConstants.MSG_FAIL_FLAG, desc);
			}

			String sql = "SELECT T1.SID,T1.SERIAL#,P1.SPID FROM GV$SESSION T1,GV$PROCESS P1 WHERE P1.ADDR=T1.PADDR AND T1.INST_ID=P1.INST_ID AND T1.TYPE != 'BACKGROUND' AND T1.CLIENT_INFO=?";
			pstmt = conn.prepareStatement(sql);
			// Must equal the CLIENT_INFO the executor set on its session for the query to match.
			String clientInfo = dbsTransJob.getJobName() + "."
					+ dbsTransJob.getInstNum();
			pstmt.setString(1, clientInfo);
			ResultSet rs = pstmt.executeQuery();
			// GV views cover all instances, joined here on INST_ID; only the first matching row is
			// killed.
			if (rs.next()) {
				int sessionId = rs.getInt(1);
				int serialNo = rs.getInt(2);
				int spid = rs.getInt(3);
				Statement stmt = conn.createStatement();
				// Example: sid 123 and serial 4567 give ALTER SYSTEM KILL SESSION '123,4567'
				// IMMEDIATE.
				sql = "ALTER SYSTEM KILL SESSION '" + sessionId + "," + serialNo
						+ "' IMMEDIATE";
				logger.info("Kill session sql:" + sql);
				// The OS process id is only logged, not used.
				logger.info("OS pid is:" + spid);
				stmt.execute(sql);
				return MoiaUtil.getReturnMsg(SysConstants.MSG_SUCC_FLAG,
						"Job has been stopped.");
			} else {
				return MoiaUtil.getReturnMsg(SysConstants.MSG_FAIL_FLAG,
						"Session not found.");
			}
		} catch (SQLException e) {
			logger.error("Job stop failed!");
			logger.error(e.getMessage());
			String desc = "Job stop failed:" + e.getMessage();
			return MoiaUtil.getReturnMsg(SysConstants.MSG_FAIL_FLAG, desc);
		} finally {
			MoiaUtil.closeConn(pstmt, conn);
		}
	}

	public DbsTransJob getDbsTransJob() {
		return dbsTransJob;
	}

	public void setDbsTransJob(DbsTransJob dbsTransJob) {
		this.dbsTransJob = dbsTransJob;
	}
}

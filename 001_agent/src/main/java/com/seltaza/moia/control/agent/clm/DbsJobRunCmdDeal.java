/*
 * Handles a database job run request: it parses the message, saves it as a jobRun file and
 * acknowledges on the session, then executes the job on its own thread. That thread decides
 * success or failure and writes the status message as a jobResend file for MCtrlThread to deliver.
 * It then deletes the jobRun file. The jobRun file is written before the reply so that a stop
 * command sent right after can find the job and parse it again.
 */
package com.seltaza.moia.control.agent.clm;

import com.seltaza.moia.control.agent.constants.JobConstants;
import com.seltaza.moia.control.agent.constants.SysConstants;
import com.seltaza.moia.control.agent.deal.dbsjob.DbsJobExecutor;
import com.seltaza.moia.control.agent.deal.dbsjob.DbsJobMsgAnalyzer;
import com.seltaza.moia.control.agent.deal.dbsjob.DbsTransJob;
import com.seltaza.moia.control.agent.log4j.JobLogger;
import com.seltaza.moia.control.agent.model.JobExecResult;
import com.seltaza.moia.control.agent.util.MoiaUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * 数据库作业执行命令处理
 * 记录job_run后应答，作业在子线程中执行，状态写入job_resend由MCtrlThread发送
 */
public class DbsJobRunCmdDeal extends AbstractRecCmdDeal {

	private static Logger logger = Logger.getLogger(DbsJobRunCmdDeal.class);

	@Override
	public void cmdDeal(String msgContent, IoSession session) {
		final DbsTransJob dbsTransJob;
		try {
			dbsTransJob = (DbsTransJob) new DbsJobMsgAnalyzer().analyze(msgContent);
			// A failure to save the jobRun file is treated like a parse failure: the caller gets
			// the fail reply and the job never starts.
			MoiaUtil.writeJobRunFile("jobRun", dbsTransJob.getJobName(), dbsTransJob.getInstNum(), msgContent, false);
		} catch (Exception e) {
			logger.error("Job message analyze failed", e);
			session.write(MoiaUtil.getReturnMsg(SysConstants.MSG_FAIL_FLAG, "Job message analyze failed!"));
			return;
		}
		// The reply goes out before execution, so the caller never waits for the job itself.
		session.write(MoiaUtil.getReturnMsg(SysConstants.MSG_SUCC_FLAG, "Job received"));

		// Job name and instance number, e.g. "jobProc.1", name the worker thread as well as the
		// job's jobRun and jobResend files.
		final String threadName = dbsTransJob.getJobName() + "." + dbsTransJob.getInstNum();
		new Thread(new Runnable() {
			public void run() {
				Date startDate = new Date();
				String startTime = new SimpleDateFormat(SysConstants.SYS_TIME_FORMAT).format(startDate);
				JobLogger jobLogger = new JobLogger(
						MoiaUtil.createJobLogPath(dbsTransJob, startTime, SysConstants.LOG_TRACE_SUFFIX),
						MoiaUtil.createJobLogPath(dbsTransJob, startTime, SysConstants.LOG_FILE_SUFFIX));
				JobExecResult jobExecResult = new DbsJobExecutor(dbsTransJob, threadName, jobLogger).execute();

				List<String> succRetCode = dbsTransJob.getSuccRetCode();
				if (succRetCode == null) {
					succRetCode = new ArrayList<String>();
					succRetCode.add("0");
				}
				String jobExecStat = JobConstants.JOB_STAT_TYPE.get("DEAL_ERROR");
				// Codes are compared as text: return code 3 passes against ["3"], while 11 fails
				// against the default ["0"].
				if (jobExecResult.isJobFinish()
						&& succRetCode.contains(String.valueOf(jobExecResult.getJobReturnCode()))) {
					jobExecStat = JobConstants.JOB_STAT_TYPE.get("DEAL_SUCCESS");
				}
				String statMsg = MoiaUtil.getJobStatSendMsg(dbsTransJob, jobExecStat, jobExecResult,
						new SimpleDateFormat(SysConstants.STD_TIME_FORMAT).format(startDate));
				jobLogger.info("Job status:" + statMsg);
				try {
					// The status file is written before the jobRun file is deleted; if this write
					// fails the status is only logged and never sent.
					MoiaUtil.writeJobRunFile("jobResend", dbsTransJob.getJobName(), dbsTransJob.getInstNum(), statMsg, false);
				} catch (Exception e) {
					logger.error("Write job status failed:" + statMsg, e);
				}
				MoiaUtil.deleteJobRunFile("jobRun", dbsTransJob.getJobName(), dbsTransJob.getInstNum());
			}
		}, SysConstants.T_TASKDEAL_NAME + "." + threadName).start();
	}
}

/*
 * Stops a running database job: it finds the saved jobRun file by job name and instance, parses
 * its first line again as the original run message, and returns the stopper's reply.
 */
package com.seltaza.moia.control.agent.clm;

import com.seltaza.moia.control.agent.constants.SysConstants;
import com.seltaza.moia.control.agent.deal.dbsjob.DbsJobMsgAnalyzer;
import com.seltaza.moia.control.agent.deal.dbsjob.DbsJobStopper;
import com.seltaza.moia.control.agent.deal.dbsjob.DbsTransJob;
import com.seltaza.moia.control.agent.util.MoiaUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * 数据库作业停止命令处理
 * 消息：命令码|作业名|实例号
 */
public class DbsJobStopCmdDeal extends AbstractRecCmdDeal {

	private static Logger logger = Logger.getLogger(DbsJobStopCmdDeal.class);

	@Override
	public void cmdDeal(String msgContent, IoSession session) {
		String[] msgAry = msgContent.split(SysConstants.MSG_BODY_SPLIT_SEPARATOR);
		String returnMsg;
		// Any failure here, such as too few fields, no jobRun file or a bad saved message, gives
		// the fail reply "Job not running".
		try {
			List<String> jobRunContent = MoiaUtil.getJobFileContent("jobRun", msgAry[1], msgAry[2]);
			DbsTransJob dbsTransJob = (DbsTransJob) new DbsJobMsgAnalyzer().analyze(jobRunContent.get(0));
			returnMsg = new DbsJobStopper(dbsTransJob).stop();
		} catch (Exception e) {
			logger.error("Job not running:" + msgContent, e);
			returnMsg = MoiaUtil.getReturnMsg(SysConstants.MSG_FAIL_FLAG, "Job not running");
		}
		logger.info("Return message:" + returnMsg);
		session.write(returnMsg);
	}
}

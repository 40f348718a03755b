/*
 * Database job built from a run message. It adds the procedure or function call and its connection
 * details to the fields it shares with AbstractTransJob. The run handler saves the raw message
 * rather than this object, so a stop request rebuilds the job by parsing that message again.
 */
package com.seltaza.moia.control.agent.deal.dbsjob;

import com.seltaza.moia.control.agent.model.AbstractTransJob;
import com.seltaza.moia.control.agent.model.JobParam;

import java.util.List;

/**
 * 数据库作业信息
 */
public class DbsTransJob extends AbstractTransJob {

	/**
	 * 作业类型
	 */
	private String funcType;

	/**
	 * 存储过程或函数名
	 */
	private String funcName;

	/**
	 * 数据库类型
	 */
	private String dbType;

	/**
	 * 作业参数
	 */
	private List<JobParam> jobParam;

	/**
	 * 数据库连接信息 ip\002port\002sid
	 */
	private String dbsName;

	/**
	 * 数据库服务名
	 */
	private String dbsServer;

	/**
	 * 数据库用户
	 */
	private String dbsUser;

	/**
	 * 数据库密码(加密)
	 */
	private String dbsPwd;

	/**
	 * 日志标识
	 */
	private String logFlag;

	/**
	 * 执行前脚本
	 */
	private String preShell;

	/**
	 * 执行后脚本
	 */
	private String afterShell;

	public void setFuncType(String funcType) {
		this.funcType = funcType;
	}

	public String getFuncName() {
		return funcName;
	}

	public void setFuncName(String funcName) {
		this.funcName = funcName;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	/**
	 * Parameters keep their message order; the tests expect the job log to number them from 1 in
	 * that order.
	 */
	public List<JobParam> getJobParam() {
		return jobParam;
	}

	public void setJobParam(List<JobParam> jobParam) {
		this.jobParam = jobParam;
	}

	public String getDbsName() {
		return dbsName;
	}

	public void setDbsName(String dbsName) {
		this.dbsName = dbsName;
	}

	public void setDbsServer(String dbsServer) {
		this.dbsServer = dbsServer;
	}

	public String getDbsUser() {
		return dbsUser;
	}

	public void setDbsUser(String dbsUser) {
		this.dbsUser = dbsUser;
	}

	/**
	 * Returns the stored form as received; the tests fill it with MoiaUtil.moiaEncrypte output.
	 */
	public String getDbsPwd() {
		return dbsPwd;
	}

	public void setDbsPwd(String dbsPwd) {
		this.dbsPwd = dbsPwd;
	}

	public void setLogFlag(String logFlag) {
		this.logFlag = logFlag;
	}

	public void setPreShell(String preShell) {
		this.preShell = preShell;
	}

	public void setAfterShell(String afterShell) {
		this.afterShell = afterShell;
	}
}

/*
 * Outcome of one job run. DbsJobRunCmdDeal reports success only when jobFinish is true and
 * jobReturnCode, turned into text, is in the job's success-code list; any other outcome gets
 * status "2".
 */
package com.seltaza.moia.control.agent.model;

/**
 * 作业执行结果
 */
public class JobExecResult {

	/**
	 * 作业是否执行完成
	 */
	private boolean jobFinish;

	/**
	 * 作业返回码
	 */
	private int jobReturnCode;

	/**
	 * 作业返回信息
	 */
	private String jobReturnMessage;

	public boolean isJobFinish() {
		return jobFinish;
	}

	public void setJobFinish(boolean jobFinish) {
		this.jobFinish = jobFinish;
	}

	public int getJobReturnCode() {
		return jobReturnCode;
	}

	public void setJobReturnCode(int jobReturnCode) {
		this.jobReturnCode = jobReturnCode;
	}

	public String getJobReturnMessage() {
		return jobReturnMessage;
	}

	public void setJobReturnMessage(String jobReturnMessage) {
		this.jobReturnMessage = jobReturnMessage;
	}
}

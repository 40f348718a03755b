/*
 * Fields every scheduled job shares. Job name and instance number together name the job's jobRun
 * and jobResend files and its worker thread.
 */
package com.seltaza.moia.control.agent.model;

import java.util.List;

/**
 * 调度作业公共信息
 */
public abstract class AbstractTransJob {

	/**
	 * 作业名
	 */
	private String jobName;

	/**
	 * 作业实例号
	 */
	private String instNum;

	/**
	 * 任务节点名
	 */
	private String taskNodeName;

	/**
	 * 数据日期
	 */
	private String dealDate;

	/**
	 * 成功返回码列表
	 */
	private List<String> succRetCode;

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getInstNum() {
		return instNum;
	}

	public void setInstNum(String instNum) {
		this.instNum = instNum;
	}

	public String getTaskNodeName() {
		return taskNodeName;
	}

	public void setTaskNodeName(String taskNodeName) {
		this.taskNodeName = taskNodeName;
	}

	public String getDealDate() {
		return dealDate;
	}

	public void setDealDate(String dealDate) {
		this.dealDate = dealDate;
	}

	/**
	 * A null list makes the run handler accept only return code 0.
	 */
	public List<String> getSuccRetCode() {
		return succRetCode;
	}

	public void setSuccRetCode(List<String> succRetCode) {
		this.succRetCode = succRetCode;
	}
}

package com.seltaza.moia.control.agent.deal;

import com.seltaza.moia.control.agent.model.JobExecResult;

/**
 * 作业执行基类
 */
public abstract class AbstractJobExecutor {

	/**
	 * 执行作业
	 */
	public abstract JobExecResult execute();
}

package com.seltaza.moia.control.agent.deal;

/**
 * 作业停止基类
 */
public abstract class AbstractJobStopper {

	/**
	 * 停止作业，返回应答消息
	 */
	public abstract String stop();
}

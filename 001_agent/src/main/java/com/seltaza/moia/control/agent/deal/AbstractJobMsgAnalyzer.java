package com.seltaza.moia.control.agent.deal;

import com.seltaza.moia.control.agent.exception.MessageAnalyzeException;
import com.seltaza.moia.control.agent.model.AbstractTransJob;

/**
 * 作业报文分析基类
 */
public abstract class AbstractJobMsgAnalyzer {

	/**
	 * 分析报文
	 */
	public abstract AbstractTransJob analyze(String msgContent) throws MessageAnalyzeException;
}

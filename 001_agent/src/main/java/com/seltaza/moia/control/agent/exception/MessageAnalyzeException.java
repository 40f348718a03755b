/*
 * Checked exception with no extra state, declared by AbstractJobMsgAnalyzer.analyze.
 */
package com.seltaza.moia.control.agent.exception;

/**
 * 报文分析异常
 */
public class MessageAnalyzeException extends Exception {

	private static final long serialVersionUID = 1L;
}

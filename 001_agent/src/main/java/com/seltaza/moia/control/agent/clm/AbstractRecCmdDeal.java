package com.seltaza.moia.control.agent.clm;

import org.apache.mina.core.session.IoSession;

/**
 * 接收命令处理基类
 */
public abstract class AbstractRecCmdDeal {

	/**
	 * 处理命令，应答写入session
	 */
	public abstract void cmdDeal(String msgContent, IoSession session);
}

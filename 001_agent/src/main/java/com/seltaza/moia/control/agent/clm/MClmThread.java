/*
 * Runs the agent's command listener on agent.socket.port. Each frame is a four-digit decimal byte
 * length in ASCII followed by the body. The first four characters of the body select a handler
 * registered in the constructor, and each connection is closed once its replies are flushed. An
 * exit code sets GlobalConstants.stopAwait, which ends this polling loop and MCtrlThread's loop,
 * after which the port is released; clmStart is set only after a successful bind.
 */
package com.seltaza.moia.control.agent.clm;

import com.seltaza.moia.control.agent.constants.GlobalConstants;
import com.seltaza.moia.control.agent.constants.JobConstants;
import com.seltaza.moia.control.agent.constants.SysConstants;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * 集群管理终端命令监听
 * 报文：4位十进制消息体字节长度 + 消息体，消息体前4位为命令码
 */
public class MClmThread implements Runnable {

	private static Logger logger = Logger.getLogger(MClmThread.class);

	/**
	 * 命令码与命令处理类
	 */
	private Map<String, AbstractRecCmdDeal> cmdDealMap = new HashMap<String, AbstractRecCmdDeal>();

	public MClmThread() {
		cmdDealMap.put(JobConstants.JOB_CMD_TYPE.get("CMD_DBS_JOB_RUN"), new DbsJobRunCmdDeal());
		cmdDealMap.put(JobConstants.JOB_CMD_TYPE.get("CMD_JOB_STOP"), new DbsJobStopCmdDeal());
		cmdDealMap.put(JobConstants.JOB_CMD_TYPE.get("CMD_RES_GET"), new ResGetCmdDeal());
		cmdDealMap.put(JobConstants.JOB_CMD_TYPE.get("CMD_LOG_UPLOAD"), new LogUploadCmdDeal());
	}

	public void run() {
		// Incoming bodies are always decoded with this charset, which is GBK when the property is
		// unset.
		final String encoding = System.getProperty("agent.socket.encode", "GBK");
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		acceptor.setReuseAddress(true);
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ProtocolEncoderAdapter() {
			/**
			 * String按agent.socket.encode编码，List<String>为[编码, 消息体]
			 */
			public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
				String body = message.toString();
				String charset = encoding;
				// A List message lets a handler reply in a charset other than the socket default.
				if (message instanceof List) {
					List<?> msgList = (List<?>) message;
					charset = msgList.get(0).toString();
					body = msgList.get(1).toString();
				}
				byte[] bodyBytes = body.getBytes(charset);
				IoBuffer buffer = IoBuffer.allocate(bodyBytes.length + 4);
				// The prefix counts encoded bytes, not characters: "1|Job received" is 14 GBK
				// bytes, so the frame starts with "0014".
				buffer.put(String.format("%04d", bodyBytes.length).getBytes("US-ASCII"));
				buffer.put(bodyBytes);
				buffer.flip();
				out.write(buffer);
			}
		}, new CumulativeProtocolDecoder() {
			protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
				// Returning false keeps the buffered bytes and waits for more data.
				if (in.remaining() < 4) {
					return false;
				}
				// The mark lets reset rewind over the length prefix when the body is incomplete,
				// so the next call reads the same frame again from its start.
				in.mark();
				byte[] lenBytes = new byte[4];
				in.get(lenBytes);
				int bodyLen = Integer.parseInt(new String(lenBytes, "US-ASCII"));
				if (in.remaining() < bodyLen) {
					in.reset();
					return false;
				}
				byte[] bodyBytes = new byte[bodyLen];
				in.get(bodyBytes);
				out.write(new String(bodyBytes, encoding));
				// Returning true makes the decoder run again on any bytes left over, so several
				// frames arriving in one read are all decoded.
				return true;
			}
		}));
		acceptor.setHandler(new IoHandlerAdapter() {
			public void messageReceived(IoSession session, Object message) {
				String msgContent = (String) message;
				logger.info("Receive message:" + msgContent);
				String cmdCode = msgContent.substring(0, 4);
				if (SysConstants.SYS_EXIT.equals(cmdCode)) {
					GlobalConstants.stopAwait = true;
				} else if (cmdDealMap.containsKey(cmdCode)) {
					cmdDealMap.get(cmdCode).cmdDeal(msgContent, session);
				} else {
					logger.error("Unknown command:" + cmdCode);
				}
				// One request per connection; clients read replies until the close.
				session.closeOnFlush();
			}

			public void exceptionCaught(IoSession session, Throwable cause) {
				logger.error("Session exception", cause);
				session.closeNow();
			}
		});
		try {
			acceptor.bind(new InetSocketAddress(Integer.parseInt(System.getProperty("agent.socket.port"))));
			GlobalConstants.clmStart = true;
			logger.info("Agent listen on port " + System.getProperty("agent.socket.port"));
			while (!GlobalConstants.stopAwait) {
				Thread.sleep(500);
			}
		} catch (Exception e) {
			logger.error("Agent listen failed", e);
			// A failed bind or an unparsable port also stops MCtrlThread, because both loops watch
			// stopAwait.
			GlobalConstants.stopAwait = true;
		}
		acceptor.unbind();
		acceptor.dispose();
		logger.info("Agent stopped listening");
	}
}

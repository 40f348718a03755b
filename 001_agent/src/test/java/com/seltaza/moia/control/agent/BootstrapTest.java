/*
 * Checks that start does not bring up the listener without log.root, and that stop releases the
 * port and sets stopAwait.
 */
package com.seltaza.moia.control.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltaza.moia.control.agent.constants.GlobalConstants;
import com.seltaza.moia.control.agent.startup.Bootstrap;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;

/**
 * 启动参数检查与停止
 */
public class BootstrapTest {

	@Test
	public void startNeedsLogRootAndStopEndsListener() throws Exception {
		AgentTestSupport.setUpBootParams();
		System.clearProperty("log.root");
		Bootstrap.main(new String[] { "start" });
		assertFalse(GlobalConstants.clmStart);

		AgentTestSupport.startAgent();
		assertTrue(GlobalConstants.clmStart);
		Bootstrap.main(new String[] { "stop" });
		boolean refused = false;
		// The port is released asynchronously, so the test polls up to 50 × 100 ms until a
		// connection is refused.
		for (int i = 0; i < 50 && !refused; i++) {
			Thread.sleep(100);
			try {
				new Socket("127.0.0.1", AgentTestSupport.AGENT_PORT).close();
			} catch (ConnectException e) {
				refused = true;
			}
		}
		assertTrue(refused);
		assertTrue(GlobalConstants.stopAwait);
	}
}

/*
 * Checks that the agent still answers resource request 1003 when the Sigar native library path
 * points at a directory with no library and sigar.switch is 0.
 */
package com.seltaza.moia.control.agent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * sigar.switch非1时，无Sigar本地库也能获取资源
 */
public class ResourceWithoutSigarTest {

	@Test
	public void resourceReplyWithSigarOff() throws Exception {
		System.setProperty("org.hyperic.sigar.path", new File("target/no-sigar").getAbsolutePath());
		AgentTestSupport.startAgent();
		System.setProperty("sigar.switch", "0");
		List<String> replies = AgentTestSupport.send("1003");
		assertEquals(1, replies.size());
		// The limit of -1 keeps trailing empty fields, so index 17 exists even when the last
		// fields of the reply are blank.
		String[] fields = replies.get(0).split("\\|", -1);
		assertEquals("1", fields[0]);
		assertEquals("0", fields[17]);
	}
}

/*
 * Answers a resource query with one '|'-joined line: the success flag followed by 17 fields
 * covering processes, CPU, memory, the disk holding the log root, and swap paging. CPU, memory and
 * swap values come from the shared Sigar instance only when the sigar.switch property is "1";
 * otherwise the zero defaults, with idle at 100%, are sent. Disk figures come from getDiskUsage,
 * which fills a list in free, used, percent order. Any exception sends a single fail-flagged reply
 * instead.
 */
package com.seltaza.moia.control.agent.clm;

import com.seltaza.moia.control.agent.constants.GlobalConstants;
import com.seltaza.moia.control.agent.constants.SysConstants;
import com.seltaza.moia.control.agent.util.MoiaUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Swap;

/**
 * 获取agent资源信息处理
 */
public class ResGetCmdDeal extends AbstractRecCmdDeal {
	
	private static Logger logger = Logger.getLogger(ResGetCmdDeal.class);
	
	@Override
	public void cmdDeal(String msgContent, IoSession session) {
		
		try {
			String sigarSwitch = System.getProperty("sigar.switch");//非1时不获取系统资源信息
			
			// These defaults are sent when collection is off; they carry a percent sign, while
			// collected CPU and memory percentages do not.
			int procNum = 0;
			int cpuNum = 0;
			String cpuUser = "0%";
			String cpuSystem = "0%";
			String cpuWait = "0%";
			String cpuIdle = "100%";
			String memTotal = "0";
			String memFree = "0";
			String memUsed = "0";
			String memUsedPercent = "0%";
			//Buffers/Cached暂不采集
			String memBuffers = "0";
			String memCached  = "0";
			String swapPageIn = "0";
			String swapPageOut = "0";
			if("1".equals(sigarSwitch)){
				// 普通资源信息采集
				procNum = GlobalConstants.sigar.getProcList().length;
				cpuNum = GlobalConstants.sigar.getCpuList().length;
				CpuPerc perc = GlobalConstants.sigar.getCpuPerc();
				//sigar获取的CpuPerc的CPU使用比例是小数形式的,要乘以100,并且保留两位小数
			    cpuUser = String.format("%.2f", perc.getUser() * 100);
			    // For example, a system fraction of 0.0567 becomes "5.67".
			    cpuSystem = String.format("%.2f", perc.getSys() * 100);
			    cpuWait = String.format("%.2f", perc.getWait() * 100);
			    cpuIdle = String.format("%.2f", perc.getIdle() * 100);
				Mem mem = GlobalConstants.sigar.getMem();
				//单位：MB
				memTotal = String.valueOf(mem.getTotal() / 1024L / 1024L);
				// Example: 8589934592 bytes / 1024 / 1024 = 8192 MB; integer division drops any
				// remainder.
				memFree = String.valueOf(mem.getFree() / 1024L / 1024L);
				memUsed = String.valueOf(mem.getUsed() / 1024L / 1024L);
				// getUsedPercent is already a percentage, so it is formatted without scaling.
				memUsedPercent = String.format("%.2f", mem.getUsedPercent());
				Swap  swap = GlobalConstants.sigar.getSwap();
				swapPageIn = String.valueOf(swap.getPageIn());
				swapPageOut = String.valueOf(swap.getPageOut());
			}
			
			List<String> disk = new ArrayList<String>(3);
			getDiskUsage(disk);
			// If getDiskUsage added nothing, get(0) throws IndexOutOfBoundsException and the catch
			// below sends the failure reply.
			String diskFree = disk.get(0);
			String diskUsed = disk.get(1);
			String diskUsedPercent = disk.get(2);

			// 拼接消息返回消息
			StringBuffer returnMsg = new StringBuffer();
			// 标识,成功，失败，持续
			returnMsg.append(SysConstants.MSG_SUCC_FLAG);
			// Field positions are fixed by this append order, so adding or moving a field shifts
			// every later one.
			returnMsg.append("|");
			// 标识后共 17 个字段
			// 1.	进程数
			returnMsg.append(procNum);
			returnMsg.append("|");
			// 2.	CPU个数
			returnMsg.append(cpuNum);
			returnMsg.append("|");
			// 3.	CPU User [%]
			returnMsg.append(cpuUser);
			returnMsg.append("|");
			// 4.	CPU System [%]
			returnMsg.append(cpuSystem);
			returnMsg.append("|");
			// 5.	CPU Wait [%]
			returnMsg.append(cpuWait);
			returnMsg.append("|");
			// 6.	CPU Idle [%]
			returnMsg.append(cpuIdle);
			returnMsg.append("|");
			// 物理内存
			// 7.	总量 [MB]
			returnMsg.append(memTotal);
			returnMsg.append("|");
			// 8.	空闲量 [MB]
			returnMsg.append(memFree);
			returnMsg.append("|");
			// 9.	已使用 [MB]
			returnMsg.append(memUsed);
			returnMsg.append("|");
			// 10.	使用率 [%]
			returnMsg.append(memUsedPercent);
			returnMsg.append("|");
			// 11.	缓存Buffers [MB],linux
			returnMsg.append(memBuffers);
			returnMsg.append("|");
			// 12.	缓存Cached [MB],linux
			returnMsg.append(memCached);
			returnMsg.append("|");
			// 日志根目录所在磁盘
			// 13.	空闲量 [MB]
			returnMsg.append(diskFree);
			returnMsg.append("|");
			// 14.	已使用 [MB]
			returnMsg.append(diskUsed);
			returnMsg.append("|");
			// 15.	使用率 [%]
			returnMsg.append(diskUsedPercent);
			returnMsg.append("|");
			// 16.	Swap换入页数
			returnMsg.append(swapPageIn);
			returnMsg.append("|");
			// 17.	Swap换出页数
			returnMsg.append(swapPageOut);
			
			logger.info("Send message:" + returnMsg.toString());
			session.write(returnMsg.toString());
		} catch (Exception e) {
			logger.error("Get resource failed", e);
			String returnMsg = MoiaUtil.getReturnMsg(SysConstants.MSG_FAIL_FLAG, "Get resource failed!");
			logger.info("Return message:" + returnMsg);
			session.write(returnMsg);
		}
		
	}
	
	/**
	 * 获取日志根目录所在磁盘的空闲量、已使用量(MB)和使用率
	 */
	public static void getDiskUsage(List<String> diskResource) {
		String logDir = System.getProperty(SysConstants.LOG_ROOT_PROP);
		logger.info("os: " + System.getProperty("os.name"));
		// On Windows the drive comes from the first character of log.root, so "D:\logs" gives
		// "D:\". If that drive does not exist, the list stays empty.
		if(System.getProperty("os.name").toLowerCase().contains("windows") || 
				System.getProperty("os.name").toLowerCase().contains("win")){

			String disk = logDir.charAt(0) + ":\\";
			File winDisk = new File(disk);
			if (winDisk.exists()) {
				//单位：MB
				long total = winDisk.getTotalSpace() / 1024 / 1024;
				long free = winDisk.getFreeSpace() / 1024 / 1024;
				long used = total - free;
				// Example: a total of 100000 MB with 25000 MB free gives 75000 used and "75.00";
				// this branch adds no percent sign.
				float per = (float)((used * 1.0 / total) * 100);
				diskResource.add(String.valueOf(free));
				diskResource.add(String.valueOf(used));
				diskResource.add(String.format("%.2f", per));
			}
		} else {
			// -P forces POSIX output with one filesystem per line, so the whitespace-split columns
			// are fixed: 2 is used, 3 is available and 4 is capacity, all in 1024-byte blocks.
			String[] cmd = new String[] { "df", "-P", logDir };
					
			Process proc = null;
			try {
				// Every output line after the header adds three entries, and the caller reads only
				// the first three.
				proc = Runtime.getRuntime().exec(cmd);
				BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				String line = null;
				String[] fields = null;
				//第一行为表头，过滤
				line = in.readLine();
				//获取根目录文件所在磁盘
				while((line = in.readLine()) != null){
					//单位：KB
					fields = line.split("\\s+");
					// Example: 2048000 KB available becomes "2000" MB, while capacity passes
					// through as printed, such as "45%".
					String free = String.valueOf(Long.valueOf(fields[3])/1024);
					String used = String.valueOf(Long.valueOf(fields[2])/1024);
					diskResource.add(free);
					diskResource.add(used);
					diskResource.add(fields[4]);
				}
			} catch (Exception e) {
				// A failure is only logged here, and any entries added before it remain in the
				// list.
				logger.error("Get Linux Desk resource failed", e);
			} finally {
				if(proc != null){
					// destroy ends the df process whether or not its output was fully read.
					proc.destroy();
				}
			}
		}
		
	}
}

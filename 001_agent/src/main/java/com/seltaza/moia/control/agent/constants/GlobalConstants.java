/*
 * Holds agent-wide mutable static state that other classes read and write: the
 * job-number-to-status table ("running" or "stop"), the one Sigar instance that ResGetCmdDeal
 * samples, the startup and stop flags, the cluster server address, and the database job XML list.
 */
package com.seltaza.moia.control.agent.constants;

import com.seltaza.moia.control.agent.deal.dbsjob.DatabaseXml;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.hyperic.sigar.Sigar;

public class GlobalConstants {

	/**
	 * 任务执行线程表
	 * key：任务流水号
	 * value：任务状态，运行中：running，停止：stop
	 */
	public static Map<String, String> jobExecuteThreadTable = new Hashtable<String, String>();
	
	/**
	 * 获取agent系统资源信息类
	 */
	public static Sigar sigar = new Sigar();
	
	/**
	 * 停止监听标识
	 */
	public static boolean stopAwait = false;
	
	/**
	 * 集群管理终端启动标识 true-agent启动完成 
	 */
	public static boolean clmStart = false;
	
	/**
	 * 服务端集群:
	 * 有：multi
	 * 无：single
	 */
	public static String serverClusterType = "single";
	
	/*
	 * 服务端集群IP
	 */
	public static String avbServerIp = null;
	
	/**
	 * 服务端集群端口
	 */
	public static int avbServerPort = 0;
	
	/**
	 * 数据库任务xml文件列表
	 */
	public static List<DatabaseXml> dbsXmlList = new ArrayList<DatabaseXml>(); 
}

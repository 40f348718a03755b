/*
 * Plain holder for one database.xml entry, set and read only through its accessors; a job's dbType
 * selects the entry whose id matches.
 */
package com.seltaza.moia.control.agent.deal.dbsjob;

/**
 * database.xml中的数据库配置
 */
public class DatabaseXml {

	/**
	 * 数据库类型，与作业的dbType对应
	 */
	private String id;

	/**
	 * 数据库名称
	 */
	private String name;

	/**
	 * 连接串，含[IPADDR] [PORT] [DBNAME]
	 */
	private String url;

	/**
	 * 驱动类名
	 */
	private String jar;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getJar() {
		return jar;
	}

	public void setJar(String jar) {
		this.jar = jar;
	}
}

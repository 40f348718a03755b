/*
 * One procedure or function parameter. In the tests' run messages its prefix, value and type code
 * are joined by \003, e.g. "I", "3", "1" for an integer input of 3; COLUMN_TYPE maps the type
 * code.
 */
package com.seltaza.moia.control.agent.model;

/**
 * 作业参数
 */
public class JobParam {

	/**
	 * 参数前缀：I输入，O输出，R返回码输出，F函数返回
	 */
	private String paramProfix;

	/**
	 * 参数值
	 */
	private String paramVal;

	/**
	 * 参数类型
	 */
	private String paramType;

	public String getParamProfix() {
		return paramProfix;
	}

	public void setParamProfix(String paramProfix) {
		this.paramProfix = paramProfix;
	}

	public String getParamVal() {
		return paramVal;
	}

	public void setParamVal(String paramVal) {
		this.paramVal = paramVal;
	}

	public String getParamType() {
		return paramType;
	}

	public void setParamType(String paramType) {
		this.paramType = paramType;
	}
}

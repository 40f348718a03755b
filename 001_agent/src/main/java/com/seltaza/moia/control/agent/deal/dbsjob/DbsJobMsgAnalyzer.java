/*
 * Parses a job execution message into a DbsTransJob by splitting it on
 * MSG_JOB_EXEC_SPLIT_SEPARATOR and reading fields by fixed position, from index 1 through 16.
 * Field 8 holds the parameter list and field 16 the success return codes; both are split on
 * MSG_PARAM_SEPARATOR, and a blank or NULL value leaves them empty or unset.
 */
package com.seltaza.moia.control.agent.deal.dbsjob;

import com.seltaza.moia.control.agent.constants.JobConstants;
import com.seltaza.moia.control.agent.constants.SysConstants;
import com.seltaza.moia.control.agent.deal.AbstractJobMsgAnalyzer;
import com.seltaza.moia.control.agent.exception.MessageAnalyzeException;
import com.seltaza.moia.control.agent.model.AbstractTransJob;
import com.seltaza.moia.control.agent.model.JobParam;

import java.util.ArrayList;
import java.util.List;

/**
 * 调度报文内容分析器
 * 
 */
public class DbsJobMsgAnalyzer extends AbstractJobMsgAnalyzer
{
	/**
	 * 分析报文
	 */
	@Override
	public AbstractTransJob analyze(String msgContent) throws MessageAnalyzeException 
	{
		// Limit -1 keeps trailing empty fields, so a message ending in empty values still fills
		// every position; a message with fewer than 17 fields throws
		// ArrayIndexOutOfBoundsException.
		String[] msgContentAry 					= msgContent.split(SysConstants.MSG_JOB_EXEC_SPLIT_SEPARATOR, -1);
		DbsTransJob dbsTransJob 				= new DbsTransJob();
		dbsTransJob.setJobName(msgContentAry[1]);
		dbsTransJob.setInstNum(msgContentAry[2]);
		dbsTransJob.setTaskNodeName(msgContentAry[3]);
		// The raw type code is translated through JOB_TYPE_MAPPING.
		String jobType 							= JobConstants.JOB_TYPE_MAPPING.get(msgContentAry[4]);
		dbsTransJob.setFuncType(jobType);
		dbsTransJob.setDealDate(msgContentAry[5]);
		dbsTransJob.setFuncName(msgContentAry[6]);
		dbsTransJob.setDbType(msgContentAry[7]);
		
		List<JobParam> jobParamList 			= new ArrayList<JobParam>();
		// The NULL check ignores case, so "null" also means no parameters.
		if((null != msgContentAry[8]) && (!msgContentAry[8].trim().equals("")) && (!msgContentAry[8].toUpperCase().equals("NULL"))){
			String[] jobParamAry		= msgContentAry[8].split(SysConstants.MSG_PARAM_SEPARATOR);
			for(int i=0;i<jobParamAry.length;i++){
				String jobParamStr		= jobParamAry[i];
				if(jobParamStr != null && !jobParamStr.trim().equals("")){
					JobParam jobParam	= new JobParam();
					// Each entry is prefix, value and type code separated by MSG_PARAM_EQUAL; the
					// type code goes through COLUMN_TYPE, whose result the executor compares with
					// INTEGER and DATE.
					jobParam.setParamProfix(jobParamStr.split(SysConstants.MSG_PARAM_EQUAL)[0]);
					jobParam.setParamVal(jobParamStr.split(SysConstants.MSG_PARAM_EQUAL)[1]);
					jobParam.setParamType(JobConstants.COLUMN_TYPE.get(
							jobParamStr.split(SysConstants.MSG_PARAM_EQUAL)[2]));
					jobParamList.add(jobParam);
				}
			}
		}
		dbsTransJob.setJobParam(jobParamList);
		dbsTransJob.setDbsName(msgContentAry[9]);
		dbsTransJob.setDbsServer(msgContentAry[10]);
		dbsTransJob.setDbsUser(msgContentAry[11]);
		dbsTransJob.setDbsPwd(msgContentAry[12]);
		dbsTransJob.setLogFlag(msgContentAry[13]);
		dbsTransJob.setPreShell(msgContentAry[14]);
		dbsTransJob.setAfterShell(msgContentAry[15]);
		
		// When this field is blank or NULL, setSuccRetCode is never called.
		if((null != msgContentAry[16]) && (!msgContentAry[16].trim().equals("")) && (!msgContentAry[16].toUpperCase().equals("NULL"))){
			String[] jobRetCodeAry		= msgContentAry[16].split(SysConstants.MSG_PARAM_SEPARATOR);
			List<String> jobRetCodeList	= new ArrayList<String>();
			for(int i=0;i<jobRetCodeAry.length;i++){
				String jobRetCode		= jobRetCodeAry[i];
				if(jobRetCode != null && !jobRetCode.trim().equals("")){
					jobRetCodeList.add(jobRetCode);
				}
			}
			dbsTransJob.setSuccRetCode(jobRetCodeList);
		}
		return dbsTransJob;
	}
}

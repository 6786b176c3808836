/*
 * Spring component that serves as the service invoker selected by key "2". It renames the caller's
 * system parameters to the upper-case keys that PUB_INFO carries, filling defaults for missing or
 * empty ones. It builds the business map from four system values plus the caller's business data,
 * then hands both to ESBHttpJSONInvoke.invokeESB, with domainServiceCode as the method.
 */
package com.ai.bmg.bcof.cmpt.service.esb;

import com.ai.bmg.bcof.engine.api.service.DomainInterfaceModel;
import com.ai.bmg.bcof.engine.api.service.IServiceInvoker;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ServiceEsbInvoker implements IServiceInvoker {
	/**
	 * FastDateFormat is thread-safe, so one static instance serves concurrent calls.
	 */
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private final static transient Logger log = LoggerFactory.getLogger(ServiceEsbInvoker.class);

	@Override
	public String getKey() {
		return "2";
	}

	@Override
	public Object invokeService(String domainServiceCode, DomainInterfaceModel info, Map busiParam, Map sysParam) throws Exception {
		Map newSysParam = new HashMap<>();

		// Each system value is cast to String, so a non-String value throws a ClassCastException;
		// a null or empty value takes the default.
		String opCode = (String) sysParam.get("opCode");
		if(StringUtils.isEmpty(opCode)){
			opCode = "10086001";
		}

		String orgCode = (String) sysParam.get("opOrgId");
		if(StringUtils.isEmpty(orgCode)){
			orgCode = "abilityOperateServer";
		}

		String channelId = (String) sysParam.get("channelCode");
		if(StringUtils.isEmpty(channelId)){
			channelId = "0";
		}

		String busiSerial = (String) sysParam.get("busiSerial");
		// This serial is sent as REQ_SERIAL_NO, which invokeESB also puts in the URL as busiSerial.
		if(StringUtils.isEmpty(busiSerial)) {
			busiSerial = sdf.format(new Date()) + (int) ((Math.random() * 9 + 1) * 100000);
		}

		newSysParam.put("OP_CODE", opCode);//接入接口规范
		newSysParam.put("OP_ORG_ID", orgCode);//接入接口规范
		newSysParam.put("CHANNEL_ID", channelId);//接入接口规范
		newSysParam.put("REQ_SERIAL_NO", busiSerial);//接入接口规范

		Map newBusiParam = new HashMap();

		//处理业务参数
		newBusiParam.put("abilityCode",sysParam.get("abilityCode"));
		newBusiParam.put("tenantCode",sysParam.get("tenantCode"));
		newBusiParam.put("scenarioCode",sysParam.get("scenarioCode"));
		newBusiParam.put("channelCode",sysParam.get("channelCode"));

		// When BUSI_INFO is present, only its contents are merged; when it is present but not a
		// Map, nothing from busiParam is merged.
		Object busiInfo = busiParam.get("BUSI_INFO");

		if(null == busiInfo){
			newBusiParam.putAll(busiParam);
		}else if(busiInfo instanceof Map){
			newBusiParam.putAll((Map)busiInfo);
		}


		log.info("ESBServiceInvokeImpl.invokeService--{}能开调用-系统参数为"+ JSONObject.toJSONString(newSysParam));
		log.info("ESBServiceInvokeImpl.invokeService--{}能开调用-业务参数为"+JSONObject.toJSONString(newBusiParam));

		return ESBHttpJSONInvoke.invokeESB(domainServiceCode, newBusiParam, newSysParam);
	}
}

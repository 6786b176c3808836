package com.ai.bmg.bcof.engine.api.service;

import java.util.Map;

/**
 * Stand-in for the engine's invoker API: the engine picks an invoker by its key and calls
 * invokeService. Only the two methods ServiceEsbInvoker overrides.
 */
public interface IServiceInvoker {

    String getKey();

    Object invokeService(String domainServiceCode, DomainInterfaceModel info, Map busiParam, Map sysParam) throws Exception;
}

package stubs;

import com.ai.bmg.bcof.engine.api.service.DomainInterfaceModel;
import com.ai.bmg.bcof.engine.api.service.IServiceInvoker;
import com.alibaba.fastjson.JSONObject;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Stand-in for the engine's part: scans com.ai.bmg.bcof.cmpt, picks the invoker with key "2" and
 * calls it. Arguments: domain service code, busiParam as JSON, sysParam as JSON.
 */
public class EngineExample {

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.bmg.bcof.cmpt")) {
            for (IServiceInvoker invoker : context.getBeansOfType(IServiceInvoker.class).values()) {
                if ("2".equals(invoker.getKey())) {
                    Object ret = invoker.invokeService(args[0], new DomainInterfaceModel(),
                            JSONObject.parseObject(args[1]), JSONObject.parseObject(args[2]));
                    System.out.println(JSONObject.toJSONString(ret));
                }
            }
        }
    }
}

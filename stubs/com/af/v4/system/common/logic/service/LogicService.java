// Stand-in for the maker's business-logic engine, which is not rebuilt: it logs the name of the
// logic it is asked to run and the params it was given, and returns the params.
package com.af.v4.system.common.logic.service;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LogicService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicService.class);

    public Object run(String logicName, JSONObject params) {
        LOGGER.info("logic:{}, params:{}", logicName, params);
        return params;
    }
}

// Stand-in for the phone's collaborative authentication (CoAuth) system service (not available off the phone): attribute keys
package com.huawei.coauth.pool.types;

public enum AuthAttributeType {
    AUTH_SESSION_ID,
    AUTH_RESULT_CODE,
    AUTH_REMAIN_COUNT,
    AUTH_PACKAGE_NAME,
    AUTH_TEMPLATE_ID,
    AUTH_PROMPT_PARAS,
    AUTH_VERIFIER_PARAS
}

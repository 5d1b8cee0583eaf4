/*
 * Lists the flow types by int value; there is only FLOW_TYPE_UNSET, with value 0.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum ASPFlowType {
    FLOW_TYPE_UNSET(0);

    private final int value;

    ASPFlowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

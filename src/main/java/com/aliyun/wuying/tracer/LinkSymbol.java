package com.aliyun.wuying.tracer;

/**
 * Identifies the link (chain of traces) a linked trace belongs to; read by the native tracer.
 */
public class LinkSymbol {
    public int context;
    public String linkId;
    public String linkName;
    public boolean valid;

    public LinkSymbol(int context, String linkId, String linkName, boolean valid) {
        this.context = context;
        this.linkId = linkId;
        this.linkName = linkName;
        this.valid = valid;
    }
}

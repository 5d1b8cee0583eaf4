package com.aliyun.wuying.tracer;

/**
 * Result object the native tracer returns for a linked trace; the app reads none of it.
 */
public class LinkResult {
}

/*
 * Business flag of a desktop item: in the recycle bin, or no flag.
 */
package com.aliyun.wuying.faasinterface.faas.clouddesktop.model;

public enum DesktopItemStandardStruct$BizStatus {
        IN_RECYCLE_BIN,  // 在回收站中
        NO_FLAG          // 非以上任何标识
    }

/*
 * States of a desktop item's package: pending, deducting, expired, deleted or used up.
 */
package com.aliyun.wuying.faasinterface.faas.clouddesktop.model;

public enum DesktopItemStandardStruct$PackageState {
        PENDING,         // 待生效
        DEDUCTING,       // 正在扣费（使用中）
        EXPIRED,         // 已过期
        DELETED,         // 已删除
        USE_UP           // 已耗尽
    }

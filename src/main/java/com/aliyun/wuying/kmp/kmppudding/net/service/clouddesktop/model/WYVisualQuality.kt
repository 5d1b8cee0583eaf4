/*
 * Visual quality levels with integer codes from 0 (lossless) to 3 (low).
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model

import kotlinx.serialization.Serializable

@Serializable
enum class WYVisualQuality {
    lossless {
        override val intValue = 0
    },
    high {
        override val intValue = 1
    },
    medium {
        override val intValue = 2
    },
    low {
        override val intValue = 3
    };

    abstract val intValue: Int

    /**
     * Looks up the serialized name by ordinal in the serializer descriptor, so high yields "high".
     */
    val jsonName: String get() = serializer().descriptor.getElementName(ordinal)
}

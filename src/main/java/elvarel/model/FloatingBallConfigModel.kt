/*
 * Serializable floating ball config carrying an optional Yunliu switch, which defaults to null
 * when the key is absent.
 */
package elvarel.model

import com.aliyun.wuying.kmp.kmppudding.net.service.elvarel.model.FloatingBallYunliuSwitch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.aliyun.wuying.kmp.kmppudding.net.service.elvarel.model.FloatingBallConfigModel")
data class FloatingBallConfigModel(
    @SerialName("Yunliu")
    val yunliu: FloatingBallYunliuSwitch? = null
)

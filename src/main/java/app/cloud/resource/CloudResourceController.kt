package app.cloud.resource

import com.aliyun.wuying.kmp.kmppudding.presenter.CloudResourceType

/**
 * 云资源控制器接口定义
 *
 * 负责管理云资源的生命周期，包括初始化、监听器设置、资源加载检查以及资源释放。
 */
interface CloudResourceController {

    /**
     * 回收所占用的资源
     */
    fun release()

    /**
     * 初始化云资源信息
     *
     * @param type 云资源类型（如 ECD桌面等）
     * @param resid 桌面或工作站ID
     * @param region 区域标识符
     */
    fun bindResource(type: CloudResourceType, resid: String?, region: String?)
    /**
     * 设置布尔结果监听器
     *
     * @param booleanResultListener 用于监听布尔型结果的回调接口
     */
    fun setListener(booleanResultListener: BooleanResultListener)

    /**
     * 检查资源是否已加载完成
     *
     * @return 如果资源已经加载完成，则返回true；否则返回false。
     */
    fun isReady(): Boolean
}

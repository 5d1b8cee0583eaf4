package app.cloud.resource

/**
 * 布尔结果监听器接口定义了一个回调方法，用于在某个操作完成后返回成功或失败的状态.
 */
interface BooleanResultListener {
    /**
     * 当某种事件发生并产生结果时会被调用。
     *
     * @param success 表示操作是否成功的布尔标志。true 表示成功，false 表示失败。
     */
    fun onResult(success: Boolean)
}

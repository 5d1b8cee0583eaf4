package app.cloud.support

/**
 * 处理接口 [SecureCodec] 定义了对输入字符串的处理方法，用于执行某种特定的数据转换,例如加解密、编码转换等
 */
fun interface SecureCodec {
    /**
     * 处理输入的数据字符串 [input]，并返回经过特定逻辑处理后的结果字符串。
     */
    fun process(input: String): String?
}

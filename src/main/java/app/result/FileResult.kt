/*
 * Holds a success flag, a path and an error message, and copies them into a map keyed by their
 * names.
 */
package app.result

class FileResult (var isSuccess: Boolean, var filePath: String?, var errorMessage: String?) {
    fun toMap():HashMap<String,Any?>{
        val map = HashMap<String,Any?>()
        map.put("isSuccess",isSuccess)
        map.put("filePath",filePath)
        map.put("errorMessage",errorMessage)
        return map
    }
}

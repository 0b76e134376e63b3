// Stand-in for the cloud storage backend, which is not rebuilt here: an in-process object store. Saving
// without an object id creates an object and answers its new id; saving with an id updates that object of the
// class and fails when there is none. Callbacks come on the main looper.
package cloud

import android.os.Handler
import android.os.Looper

object CloudStore {
    private val classes = HashMap<String, MutableMap<String, MutableMap<String, Any>>>()
    private var lastId = 0
    private val main = Handler(Looper.getMainLooper())

    fun save(className: String, objectId: String?, fields: Map<String, Any>, callback: (id: String?, error: String?) -> Unit) {
        val copy = HashMap(fields)
        main.post {
            val objects = classes.getOrPut(className) { LinkedHashMap() }
            val id = objectId ?: "obj${++lastId}"
            val target = if (objectId == null) HashMap<String, Any>().also { objects[id] = it } else objects[id]
            if (target == null) {
                callback(null, "$className has no object $id")
            } else {
                target.putAll(copy)
                callback(id, null)
            }
        }
    }

    /** The objects of the class whose field [key] equals [value], by id. */
    fun find(className: String, key: String, value: Any): Map<String, Map<String, Any>> =
            classes[className].orEmpty().filterValues { it[key] == value }
}

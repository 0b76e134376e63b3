/*
 * Sends a class name, an optional object id and the collected fields to CloudStore in one save.
 */
package com.ss.berris.saas

import cloud.CloudStore

import indi.shinado.piping.saas.ISucceedCallback

/**
 * An object of the cloud storage: saved without an object id it is created, with one it is updated.
 */
class LCObject {
    private var name = ""
    private var objectId: String? = null
    private val fields = HashMap<String, Any>()

    fun setName(name: String) {
        this.name = name
    }

    fun setObjectId(id: String) {
        objectId = id
    }

    fun put(key: String, value: Any) {
        fields[key] = value
    }

    fun save(callback: ISucceedCallback) {
        // Exactly one callback runs: a returned id means success, and otherwise onFail gets the
        // error, or an empty message if there is none.
        CloudStore.save(name, objectId, fields) { id, error ->
            if (id != null) callback.onSucceed(id) else callback.onFail(error ?: "")
        }
    }
}

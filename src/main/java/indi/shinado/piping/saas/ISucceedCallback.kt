/*
 * The result of a cloud save, which is either the new id or an error text.
 */
package indi.shinado.piping.saas

interface ISucceedCallback {
    fun onSucceed(id: String)

    fun onFail(error: String)
}

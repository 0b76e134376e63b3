// Stand-in for the sign-in service, which is not rebuilt here: signs a name in to the "Users" objects of the
// cloud-storage stand-in, found or created, and answers a UserInfo with its id and premium flags.
package signin

import cloud.CloudStore

import indi.shinado.piping.account.UserInfo

object SignIn {
    fun signIn(name: String, callback: (UserInfo) -> Unit) {
        val found = CloudStore.find("Users", "name", name).entries.firstOrNull()
        if (found != null) {
            val user = found.value
            callback(UserInfo(found.key, name, user["isPremium"] == true, user["isVIP"] == true))
        } else {
            CloudStore.save("Users", null, mapOf("name" to name)) { id, _ ->
                callback(UserInfo(id!!, name, false, false))
            }
        }
    }
}

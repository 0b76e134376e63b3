// Stand-in for the remote config server, which is not rebuilt here: the values it serves, by key. It serves
// none unless a test's own call sets them, so the app's in-app defaults apply.
package remoteconfig

object ConfigServer {
    val values = HashMap<String, String>()
}

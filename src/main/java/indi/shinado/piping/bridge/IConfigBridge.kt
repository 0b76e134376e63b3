/*
 * The status the free-method dialog reports: NONE on cancel or back, and GO_EARN_POINTS after OK.
 */
package indi.shinado.piping.bridge

interface IConfigBridge {
    enum class Status {
        NONE,
        GO_EARN_POINTS
    }
}

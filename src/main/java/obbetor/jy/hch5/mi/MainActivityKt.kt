@file:JvmName("MainActivityKt")

package obbetor.jy.hch5.mi

/**
 * Compile-time constant; with the JvmName above, Java callers read it as MainActivityKt.GateUrl.
 */
const val GateUrl = "https://game.example/gate/miandroidlg"

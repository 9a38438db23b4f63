package debug

/**
 * A debug entry of the chat screen: where it comes from and what it says.
 */
data class DebugInfoData(val tag: String, val message: String)

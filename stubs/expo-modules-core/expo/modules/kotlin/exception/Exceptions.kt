// Stands in for expo-modules-core (not served in a form Maven can build): the exceptions that the
// modules throw.
package expo.modules.kotlin.exception

object Exceptions {
    class ReactContextLost : Exception("The React context has been lost")
}

// Stands in for expo-modules-core (not served in a form Maven can build): the promise that an
// async function settles; the host implements it.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)
}

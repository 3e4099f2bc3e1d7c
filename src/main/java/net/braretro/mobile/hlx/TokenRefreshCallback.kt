/*
 * Function wrapper that passes each (token, error) pair on to the wrapped callback unchanged.
 */
package net.braretro.mobile.hlx

class TokenRefreshCallback(private val callback: (String?, Throwable?) -> Unit) :
    (String?, Throwable?) -> Unit {

    override fun invoke(result: String?, error: Throwable?) {
       callback(result, error)
    }
}

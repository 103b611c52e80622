/*
 * Callback that BaseActivity invokes once the user profile has loaded.
 */
package com.priralia

interface InitUserInterface {
    fun doAfterInit()
}

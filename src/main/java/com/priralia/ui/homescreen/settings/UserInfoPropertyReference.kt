/*
 * A mutable property reference bound to one FragmentPushNotification, which reads and writes that
 * fragment's userInfo field through the receiver.
 */
package com.priralia.ui.homescreen.settings

import com.priralia.data.PriraLiaUser

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class UserInfoPropertyReference(notification: FragmentPushNotification) : MutablePropertyReference0(notification) {
    override fun get(): Any? {
        return (receiver as FragmentPushNotification).userInfo
    }

    /**
     * The value is cast to PriraLiaUser, so any other type, or null, makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as FragmentPushNotification).userInfo = value as PriraLiaUser
    }

    override val name: String
        get() = "userInfo"

    override fun getSignature(): String {
        return "getUserInfo()Lcom/priralia/data/PriraLiaUser;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(FragmentPushNotification::class.java)
    }
}

package org.acra.config

import kotlin.jvm.internal.DefaultConstructorMarker
import kotlin.properties.Delegates

/**
 * Allows creation of [ToastConfiguration] objects with a builder pattern.
 * It is also possible to modify the existing fields directly
 *
 * @property enabled true to enable the toast when a crash occurs. Defaults to false.
 * @property text text of a toast to display, allows to tell user that app will soon crash and acra will
 * report the crash.
 * @property length length of the toast
 */
@Suppress("UNUSED")
class ToastConfigurationBuilder {

    // Each set bit marks a constructor parameter that still takes its default value
    private var _defaultsBitField0 = -1

    /**
     * Any assignment clears bit 1, even assigning null, in which case false is passed instead of
     * the default.
     */
    var enabled: Boolean? by Delegates.observable(null) { _, _, _ -> _defaultsBitField0 = _defaultsBitField0 and 1.inv() }

    var text: String? = null

    /**
     * Clears bit 4, the third constructor parameter.
     */
    var length: Int? by Delegates.observable(null) { _, _, _ -> _defaultsBitField0 = _defaultsBitField0 and 4.inv() }

    /**
     * @param enabled whether the Toast should be active
     * @return this builder for chaining
     */
    fun withEnabled(enabled: Boolean): ToastConfigurationBuilder {
        this.enabled = enabled
        return this
    }

    /**
     * @param text of the toast, required
     * @return this builder for chaining
     */
    fun withText(text: String): ToastConfigurationBuilder {
        this.text = text
        return this
    }

    /**
     * @param length for how long to show the toast
     * @return this builder for chaining
     */
    fun withLength(length: Int): ToastConfigurationBuilder {
        this.length = length
        return this
    }

    fun build(): ToastConfiguration {
        // Throws IllegalStateException when text was never set.
        check(text != null) { "text must be assigned." }
        // Calls Kotlin's synthetic default-arguments constructor: for each bit still set in the
        // mask, it uses the parameter's declared default, so the false and 0 fallbacks only matter
        // for cleared bits.
        return ToastConfiguration::class.java.getConstructor(
            Boolean::class.javaPrimitiveType,
            String::class.java,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            DefaultConstructorMarker::class.java
        ).newInstance(enabled ?: false, text, length ?: 0, _defaultsBitField0, null)
    }
}

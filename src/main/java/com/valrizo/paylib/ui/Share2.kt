/*
 * Sends text through an ACTION_SEND intent, either straight to one named component or through the
 * system chooser. build() wraps the Builder, and shareBySystem reads its fields at the moment it
 * is called.
 */
package com.valrizo.paylib.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent

/**
 * 系统分享：ACTION_SEND 发给指定的应用组件，未指定、未安装或强制时经系统选择器。
 */
class Share2 private constructor(private val builder: Builder) {

    fun shareBySystem() {
        val intent = Intent(Intent.ACTION_SEND)
            .setType(builder.type)
            .putExtra(Intent.EXTRA_TEXT, builder.text)
        val component = builder.target
        // forced is true by default, so a target is tried only after
        // forcedUseSystemChooser(false).
        if (component != null && !builder.forced) {
            intent.component = component
            // A target that is not installed resolves to null; the component is then cleared so
            // the chooser lists the apps that accept the intent.
            if (intent.resolveActivity(builder.activity.packageManager) != null) {
                builder.activity.startActivity(intent)
                return
            }
            intent.component = null
        }
        builder.activity.startActivity(Intent.createChooser(intent, builder.chooserTitle))
    }

    class Builder(val activity: Activity) {
        var chooserTitle: String? = null
        var text: String? = null
        /**
         * The default content type is plain text.
         */
        var type: String = "text/plain"
        var forced = true
        var target: ComponentName? = null

        fun setTitle(title: String): Builder = apply { chooserTitle = title }

        fun setTextContent(textContent: String): Builder = apply { text = textContent }

        fun setContentType(contentType: String): Builder = apply { type = contentType }

        fun forcedUseSystemChooser(forced: Boolean): Builder = apply { this.forced = forced }

        fun setShareToComponent(packageName: String, className: String): Builder =
            apply { target = ComponentName(packageName, className) }

        fun build(): Share2 = Share2(this)
    }
}

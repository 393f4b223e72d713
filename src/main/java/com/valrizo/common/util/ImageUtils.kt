/*
 * Decodes image files into bitmaps and encodes bitmaps as Base64 JPEG text for sending as strings.
 */
package com.valrizo.common.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File

object ImageUtils {
    /**
     * Null when the file is missing or cannot be decoded as an image.
     */
    fun getBitmap(file: File): Bitmap? = BitmapFactory.decodeFile(file.absolutePath)

    /** The bitmap as JPEG, Base64 without line breaks; "" for no bitmap. */
    fun bitmapToBase64(bitmap: Bitmap?): String {
        if (bitmap == null) return ""
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}

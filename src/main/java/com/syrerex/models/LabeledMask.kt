package com.syrerex.models

import android.graphics.Bitmap
import app.billing.SubscriptionManager

class LabeledMask(private val mask: Bitmap, private val label: ObjectCategory, private val blendMode: String) {
  fun getLabel(): ObjectCategory = label

  fun getMask(): Bitmap = mask

  fun getBlendMode(): String = blendMode

  enum class MaskType {
    FREE, AUTO_PICK, GRAPHICS, OBJECT, PERSON;

    /**
     * Without an active pro subscription every type gives "free". With one, FREE and AUTO_PICK
     * both give "autoPick".
     */
    fun getSerialName(): String = when {
      !SubscriptionManager.isProActive() -> "free"
      else -> when (this) {
        FREE, AUTO_PICK -> "autoPick"
        GRAPHICS -> "graphics"
        OBJECT -> "object"
        PERSON -> "human"
      }
    }
  }
}

/*
 * Pairs a mask bitmap with its object category and a blend-mode name. Every mask type serializes
 * as "free" unless a pro subscription is active; with one active, FREE and AUTO_PICK both become
 * "autoPick".
 */
package com.syrerex.models

import android.graphics.Bitmap
import app.billing.SubscriptionManager

class LabeledMask(val mask: Bitmap, val label: ObjectCategory, val blendMode: String) {
  enum class MaskType {
    FREE, AUTO_PICK, GRAPHICS, OBJECT, PERSON;

    fun getSerialName(): String = when {
      !SubscriptionManager.isProActive -> "free"
      else -> when (this) {
        FREE, AUTO_PICK -> "autoPick"
        GRAPHICS -> "graphics"
        OBJECT -> "object"
        PERSON -> "human"
      }
    }
  }
}

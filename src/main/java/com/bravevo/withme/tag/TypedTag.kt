/*
 * Holds an immutable pair: an integer type and a string tag.
 */
package com.bravevo.withme.tag

class TypedTag(
  val type: Int,
  val tag: String,
) {
  companion object TypedTagCompanion
}

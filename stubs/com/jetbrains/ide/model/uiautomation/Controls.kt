// Stand-in for the remote UI models: controls that hold their state and print themselves as a line of text.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

enum class ValidationStates { validationPassed, validationError }

data class ValidationResult(val state: ValidationStates, val message: String?)

class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

class RichText(val text: String, val styleName: String)

abstract class BeControl {
  val enabled: Property<Boolean> = Property(true)
  var margin: BeMargin? = null

  protected abstract fun text(): String

  override fun toString(): String = text() + if (enabled.value) "" else " (disabled)"
}

class BeLabel(val text: String) : BeControl() {
  override fun text() = text
}

class BeRichTextControl(val richText: RichText) : BeControl() {
  override fun text() = richText.text
}

class BeIcon(val icon: IPropertyView<Icon>) : BeControl() {
  val tooltip: Property<String?> = Property(null)

  override fun text() = "[${icon.value}]" + (tooltip.value?.let { " $it" } ?: "")
}

class BeTextBox(val text: Property<String>) : BeControl() {
  val validationResult: Property<ValidationResult> = Property(ValidationResult(ValidationStates.validationPassed, null))

  /** What a user typing into the box does: the text changes, unless the box is disabled. */
  fun type(value: String) {
    if (enabled.value) text.set(value)
  }

  override fun text() = "[${text.value}]" + (validationResult.value.message?.let { " ! $it" } ?: "")
}

class BeLink(val text: String, val url: String?, val action: (() -> Unit)?) : BeControl() {
  /** A click opens the URL (printed) or runs the action. */
  fun click() {
    url?.let { println("open in browser: $it") }
    action?.invoke()
  }

  override fun text() = "<$text${url?.let { " -> $it" } ?: ""}>"
}

class BeGrid : BeControl() {
  var element: BeControl? = null

  override fun text() = element?.toString() ?: ""
}

// Stand-in for the remote UI DSL: builds the model controls and binds them to properties.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichTextControl
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.RichText
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

fun icon(lifetime: Lifetime, icon: IPropertyView<Icon>): BeIcon = BeIcon(icon)

/** A text box whose text and [property] follow each other both ways. */
fun textBox(property: IProperty<String>, lifetime: Lifetime): BeTextBox {
  val text = Property(property.value)
  property.advise(lifetime) { text.set(it) }
  text.advise(lifetime) { property.set(it) }
  return BeTextBox(text)
}

/** Validates the text with [rule] on each change and publishes the result. */
fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox = apply {
  var initial = true
  text.advise(lifetime) {
    if (!initial) rule(it).let { result -> validationResult.set(ValidationResult(result.states, result.message)) }
    initial = false
  }
}

fun richText(text: RichText): BeControl = BeRichTextControl(text)

fun label(text: String): BeControl = BeLabel(text)

fun <T : BeControl> T.withMargin(margin: BeMargin): T = apply { this.margin = margin }

fun horizontalGrid(init: BeGrid.() -> Unit): BeGrid = BeGrid().apply(init)

fun BeGrid.setElement(control: BeControl) {
  element = control
}

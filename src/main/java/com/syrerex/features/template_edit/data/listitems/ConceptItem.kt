/*
 * A list cell of type CONCEPT_ITEM that carries one Concept and an optional click handler for it.
 */
package com.syrerex.features.template_edit.data.listitems

import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewType

class ConceptItem(val concept: Concept, val onClick: (() -> Unit)?): CellItem(CellViewType.CONCEPT_ITEM)

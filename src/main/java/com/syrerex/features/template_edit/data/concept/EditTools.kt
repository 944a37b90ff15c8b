/*
 * Builds the menus of template-editing actions, one top-level property per category, and each
 * getter constructs new Action and effect objects on every access. Each "none" entry is a
 * LambdaAction that replaces concept.filters with a filtered copy lacking that category's items.
 * The other entries are FilterActions that combine a category, an EffectKind key, a label, an
 * icon, an ActionKind and an effect, sometimes with one input of that effect and an input control.
 * In the outline, shadow and adjust lists, several actions share one effect instance, so each one
 * edits a different input of the same effect. Delete and arrange entries carry no effect; they
 * pass the concept to the handler given at run time and do nothing when that handler is null.
 */
package com.syrerex.features.template_edit.data.concept

import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.action.Action
import com.syrerex.features.template_edit.data.action.ActionCategory
import com.syrerex.features.template_edit.data.action.ActionKind
import com.syrerex.features.template_edit.data.action.EffectKind
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.action.LambdaAction
import com.syrerex.features.template_edit.data.effects.AttributeFilterEffect
import com.syrerex.features.template_edit.data.effects.ContrastEffect
import com.syrerex.features.template_edit.data.effects.ExposureEffect
import com.syrerex.features.template_edit.data.effects.GlowEffect
import com.syrerex.features.template_edit.data.effects.HighlightsShadowsEffect
import com.syrerex.features.template_edit.data.effects.HueEffect
import com.syrerex.features.template_edit.data.effects.MatrixScaleEffect
import com.syrerex.features.template_edit.data.effects.NoirEffect
import com.syrerex.features.template_edit.data.effects.PerspectiveEffect
import com.syrerex.features.template_edit.data.effects.VerticalPerspectiveEffect
import com.syrerex.features.template_edit.data.effects.SaturationEffect
import com.syrerex.features.template_edit.data.effects.ShadowEffect
import com.syrerex.features.template_edit.data.effects.TemperatureEffect
import com.syrerex.photograph.filters.PGBoxBlurFilter
import com.syrerex.photograph.filters.PGDiscBlurFilter
import com.syrerex.photograph.filters.PGGaussianBlurFilter
import com.syrerex.photograph.filters.PGHexagonalPixellateFilter
import com.syrerex.photograph.filters.PGMotionBlurFilter
import com.syrerex.photograph.filters.PGSquarePixellateFilter

/**
 * Actions available to edit a template, grouped by category.
 * Each getter builds a fresh list of actions.
 */
val blurActions: List<Action>
    get() = listOf(LambdaAction(
            ActionCategory.blur, EffectKind.BLUR_NONE.key,
            R.string.action_none, R.drawable.ic_none
    ).also {
        // Removes every blur filter from the concept
        it.action = { concept, _ ->
            concept.filters = concept.filters.filter { item ->
                item.category != ActionCategory.blur
            }
        }
    }, FilterAction(
            ActionCategory.blur, EffectKind.GAUSSIAN_BLUR.key,
            R.string.action_gaussian_blur, R.drawable.ic_blur, ActionKind.BLUR, AttributeFilterEffect("inputRadius", PGGaussianBlurFilter(), 0f, 250f, 40f),
    ).apply { enabled = true }, FilterAction(
            ActionCategory.blur, EffectKind.MOTION_BLUR.key,
            R.string.action_motion_blur, R.drawable.ic_blur, ActionKind.BLUR, AttributeFilterEffect("inputRadius", PGMotionBlurFilter(), 0f, 100f, 80f),
    ).apply { enabled = true }, FilterAction(
            ActionCategory.blur, EffectKind.HEXAGONAL_BLUR.key,
            R.string.action_hexagonal_blur, R.drawable.ic_blur, ActionKind.BLUR, AttributeFilterEffect("inputScale", PGHexagonalPixellateFilter(), 1f, 100f, 40f),
    ).apply { enabled = true }, FilterAction(
            ActionCategory.blur, EffectKind.SQUARE_BLUR.key,
            R.string.action_square_blur, R.drawable.ic_blur, ActionKind.BLUR, AttributeFilterEffect("inputScale", PGSquarePixellateFilter(), 1f, 100f, 40f),
    ).apply { enabled = true }, FilterAction(
            ActionCategory.blur, EffectKind.BOX_BLUR.key,
            R.string.action_box_blur, R.drawable.ic_blur, ActionKind.BLUR, AttributeFilterEffect("inputRadius", PGBoxBlurFilter(), 0f, 50f, 40f),
    ).apply { enabled = true }, FilterAction(
            ActionCategory.blur, EffectKind.DISC_BLUR.key,
            R.string.action_disc_blur, R.drawable.ic_blur, ActionKind.BLUR, AttributeFilterEffect("inputRadius", PGDiscBlurFilter(), 0f, 100f, 80f),
    ).apply { enabled = true })

/**
 * One GlowEffect is created per access and shared by the color, width and blur entries, each
 * passing a different control of it (colorControl, widthControl, glowControl). Only the color
 * entry names an input control (COLOR_PICKER); the other two take FilterAction's own default for
 * that argument. Unlike the blur and filter lists, nothing here sets enabled, so these actions
 * keep whatever enabled value FilterAction starts with. Two lists read from this property never
 * share a GlowEffect, so edits through one list's actions do not reach the other list's effect.
 */
val outlineActions: List<Action>
    get() = GlowEffect().let { effect ->
        listOf(LambdaAction(
                ActionCategory.outline, EffectKind.OUTLINE_NONE.key,
                R.string.action_none, R.drawable.ic_none
        ).also {
            // Removes every outline filter from the concept
            it.action = { concept, _ ->
                concept.filters = concept.filters.filter { item ->
                    item.category != ActionCategory.outline
                }
            }
        }, FilterAction(
                ActionCategory.outline, EffectKind.OUTLINE_COLOR.key,
                R.string.action_outline_color, R.drawable.ic_color, ActionKind.OUTLINE, effect, effect.colorControl, FilterAction.InputControl.COLOR_PICKER
        ), FilterAction(
                ActionCategory.outline, EffectKind.OUTLINE_WIDTH.key,
                R.string.action_outline_width, R.drawable.ic_size, ActionKind.OUTLINE, effect, effect.widthControl
        ), FilterAction(
                ActionCategory.outline, EffectKind.OUTLINE_BLUR.key,
                R.string.action_outline_blur, R.drawable.ic_drop, ActionKind.OUTLINE, effect, effect.glowControl
        ))
    }

/**
 * One ShadowEffect backs every shadow action in this list, each exposing a different input of it.
 * The two move actions use InputControl.NONE and instead pass offsetInput or skewInput to the
 * handler's onPointInput; with a null handler they do nothing.
 */
val shadowActions: List<Action>
    get() = ShadowEffect().let { effect ->
        listOf(LambdaAction(
                ActionCategory.shadow, EffectKind.SHADOW_NONE.key,
                R.string.action_none, R.drawable.ic_none
        ).also {
            // Removes every shadow filter from the concept
            it.action = { concept, _ ->
                concept.filters = concept.filters.filter { item ->
                    item.category != ActionCategory.shadow
                }
            }
        }, FilterAction(
                ActionCategory.shadow, EffectKind.SHADOW_COLOR.key,
                R.string.action_shadow_color, R.drawable.ic_color, ActionKind.SHADOW, effect, effect.colorInput, FilterAction.InputControl.COLOR_PICKER
        ), FilterAction(
                ActionCategory.shadow, EffectKind.SHADOW_RADIUS.key,
                R.string.action_shadow_radius, R.drawable.ic_drop, ActionKind.SHADOW, effect, effect.radiusInput
        ), FilterAction(
                ActionCategory.shadow, EffectKind.SHADOW_INTENSITY.key,
                R.string.action_shadow_intensity, R.drawable.ic_brightness, ActionKind.SHADOW, effect, effect.intensityInput
        ), FilterAction(
                ActionCategory.shadow, EffectKind.SHADOW_MOVE.key,
                R.string.action_shadow_move, R.drawable.ic_move, ActionKind.SHADOW, effect, effect.offsetInput, FilterAction.InputControl.NONE
        ).also { it.action = { concept, handler -> handler?.onPointInput(concept, effect.offsetInput) } }, FilterAction(
                ActionCategory.shadow, EffectKind.SHADOW_MOVE_3D.key,
                R.string.action_shadow_move_3d, R.drawable.ic_move, ActionKind.SHADOW, effect, effect.skewInput, FilterAction.InputControl.NONE
        ).also { it.action = { concept, handler -> handler?.onPointInput(concept, effect.skewInput) } })
    }

/**
 * A new pair of actions is built on each access, so setting enabled here never leaks into
 * lists obtained earlier.
 */
val filterActions: List<Action>
    get() {
        // Keeps the filters of every other category; an empty list stays empty.
        val noneAction = LambdaAction(
                ActionCategory.filter, EffectKind.FILTER_NONE.key,
                R.string.action_none, R.drawable.ic_none
        ).also {
            // Removes every filter of the filter category from the concept
            it.action = { concept, _ ->
                concept.filters = concept.filters.filter { item ->
                    item.category != ActionCategory.filter
                }
            }
        }
        // NoirEffect is passed without a specific input or control, so this action falls back to
        // FilterAction's defaults for both, unlike the outline and shadow entries that name one
        // input of a shared effect. A fresh NoirEffect is built on each access, so two lists never
        // share it.
        val noirAction = FilterAction(
                ActionCategory.filter, EffectKind.FILTER_NOIR.key,
                R.string.action_filter_noir, R.drawable.ic_color, ActionKind.FILTER, NoirEffect()
        )
        // Both filter actions show a preview, as the blurs do.
        noneAction.enabled = true
        // enabled is assigned after construction, on local values rather than inside apply, with
        // the same result as the blur entries' apply { enabled = true }. The returned order, none
        // first and noir second, is the order in which the two actions appear in the list.
        noirAction.enabled = true
        return listOf(noneAction, noirAction)
    }

/**
 * The list holds a single LambdaAction, although the property reads as one action. Its key is the
 * literal "D0" rather than an EffectKind key, so code that looks actions up by EffectKind keys
 * will not find it. Running it only calls handler.onRemove with the concept; with a null handler
 * nothing happens, and concept.filters is never touched here.
 */
val deleteAction: List<Action>
    get() = listOf(LambdaAction(
            ActionCategory.delete, "D0",
            R.string.action_delete, R.drawable.ic_bin
    ).also { it.action = { concept, handler -> handler?.onRemove(concept) } })

/**
 * Three LambdaActions keyed by plain string literals rather than EffectKind keys, in the order
 * duplicate, bring to front, send to back. Each lambda forwards the concept to one handler method
 * (onDuplicate, onBringToFront, onSendToBack) and ignores it when the handler is null. None of
 * them changes concept.filters, so any copying or reordering happens entirely inside the handler.
 */
val arrangeActions: List<Action>
    get() = listOf(LambdaAction(
            ActionCategory.arrange, "duplicate",
            R.string.action_arrange_duplicate, R.drawable.ic_duplicate
    ).also { it.action = { concept, handler -> handler?.onDuplicate(concept) } }, LambdaAction(
            ActionCategory.arrange, "reorder_to_front",
            R.string.action_arrange_reorder_front, R.drawable.ic_order_bring_to_front
    ).also { it.action = { concept, handler -> handler?.onBringToFront(concept) } }, LambdaAction(
            ActionCategory.arrange, "reorder_to_back",
            R.string.action_arrange_reorder_back, R.drawable.ic_order_send_to_back
    ).also { it.action = { concept, handler -> handler?.onSendToBack(concept) } })

/**
 * The ExposureEffect bound as effect backs only the brightness entry; the name effect does not
 * refer to every action in this list. Unlike the blur, outline, shadow and filter lists, there is
 * no "none" LambdaAction here, so nothing in this list removes adjust-category filters from a
 * concept. Every access builds new effect instances, so values set through one list's actions do
 * not carry over to a later list.
 */
val adjustActions: List<Action>
    get() = ExposureEffect().let { effect ->
        // Highlights and shadows share the same effect instance
        val highlightsShadows = HighlightsShadowsEffect()
        // Ten FilterActions, all ActionKind.ADJUST. The highlights and shadows entries receive the
        // same highlightsShadows instance, plus its highlights or shadows input respectively, so
        // they change two inputs of one effect. All the other entries get their own effect and no
        // input argument. Several entries reuse the ic_color or ic_contrast icon, so the
        // EffectKind key and the label string are what set these entries apart.
        listOf(FilterAction(
                ActionCategory.adjust, EffectKind.WARMTH.key,
                R.string.action_warmth, R.drawable.ic_color, ActionKind.ADJUST, TemperatureEffect()
        ), FilterAction(
                ActionCategory.adjust, EffectKind.BRIGHTNESS.key,
                R.string.action_brightness, R.drawable.ic_brightness, ActionKind.ADJUST, effect
        ), FilterAction(
                ActionCategory.adjust, EffectKind.CONTRAST.key,
                R.string.action_contrast, R.drawable.ic_contrast, ActionKind.ADJUST, ContrastEffect()
        ), FilterAction(
                ActionCategory.adjust, EffectKind.SATURATION.key,
                R.string.action_saturation, R.drawable.ic_contrast, ActionKind.ADJUST, SaturationEffect()
        ), FilterAction(
                ActionCategory.adjust, EffectKind.HIGHLIGHTS.key,
                R.string.action_highlights, R.drawable.ic_color, ActionKind.ADJUST, highlightsShadows, highlightsShadows.highlights
        ), FilterAction(
                ActionCategory.adjust, EffectKind.SHADOWS.key,
                R.string.action_shadows, R.drawable.ic_color, ActionKind.ADJUST, highlightsShadows, highlightsShadows.shadows
        ), FilterAction(
                ActionCategory.adjust, EffectKind.COLOR.key,
                R.string.action_color, R.drawable.ic_color, ActionKind.ADJUST, HueEffect()
        ), FilterAction(
                ActionCategory.adjust, EffectKind.OPACITY.key,
                R.string.action_opacity, R.drawable.ic_contrast, ActionKind.ADJUST, MatrixScaleEffect()
        ), FilterAction(
                ActionCategory.adjust, EffectKind.HORIZONTAL_PERSPECTIVE.key,
                R.string.action_horizontal_perspective, R.drawable.ic_color, ActionKind.ADJUST, PerspectiveEffect()
        ), FilterAction(
                ActionCategory.adjust, EffectKind.VERTICAL_PERSPECTIVE.key,
                R.string.action_vertical_perspective, R.drawable.ic_color, ActionKind.ADJUST, VerticalPerspectiveEffect()
        ))
    }

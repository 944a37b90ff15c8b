/*
 * Outcome values of a render attempt: success, outdated or missing template, or error.
 */
package app.template.sync

enum class RenderStatus { SUCCESS, TEMPLATE_OUTDATED, TEMPLATE_NOT_FOUND, ERROR }

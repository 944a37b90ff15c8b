/*
 * Declares a class with no members, with the unused warning suppressed.
 */
package template.datasource

@Suppress("unused")
class EmptyHolder

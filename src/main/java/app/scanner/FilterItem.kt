/*
 * Pairs a FilterType with the caption text FilterAdapter shows for it.
 */
package app.scanner

data class FilterItem(val type: FilterType, val caption: String)

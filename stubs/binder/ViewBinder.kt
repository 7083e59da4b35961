// Stand-in for a UI library's view binder, which the text styler only keeps.
package binder

class ViewBinder

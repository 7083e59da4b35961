// Stand-in for a UI library's binder configuration, which the text styler only keeps.
package config

class BinderConfig

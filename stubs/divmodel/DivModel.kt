// Stand-in for a UI library's text model (text, ellipsis, shadow, gradient centre and radius, and the enums the text styling reads).
package divmodel

import expression.Expression

enum class HorizontalAlignment { LEFT, CENTER, RIGHT, START, END }

enum class VerticalAlignment { TOP, CENTER, BOTTOM, BASELINE }

enum class LineStyle { NONE, SINGLE }

enum class SizeUnit { DP, SP, PX }

enum class RadiusKind { NEAREST_CORNER, FARTHEST_CORNER, NEAREST_SIDE, FARTHEST_SIDE }

/** A span over [start, end) of the text: a style, an image or a click action. */
class TextRange(val start: Int, val end: Int, val span: Any)

class TextEllipsis(val text: Expression, val ranges: List<TextRange>?, val images: List<TextRange>?, val actions: List<TextRange>?)

class TextDiv(
    val text: Expression,
    val ellipsis: TextEllipsis? = null,
    val ranges: List<TextRange>? = null,
    val images: List<TextRange>? = null,
    val actions: List<TextRange>? = null,
)

class Dimension(val value: Expression, val unit: SizeUnit)

class ShadowOffset(val x: Dimension, val y: Dimension)

class TextShadow(val alpha: Expression, val blur: Expression, val color: Expression, val offset: ShadowOffset)

class GradientValue(val value: Expression)

sealed class GradientCenter

class FixedGradientCenter(val value: GradientValue) : GradientCenter()

class RelativeGradientCenter(val value: GradientValue) : GradientCenter()

sealed class GradientRadius

class FixedGradientRadius(val value: GradientValue) : GradientRadius()

class RelativeGradientRadius(val value: GradientValue) : GradientRadius()

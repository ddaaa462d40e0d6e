package ir.alrenix.ilia.calendar

/** The small variant of [IliaWidget]. */
class SmallWidget : IliaWidget()

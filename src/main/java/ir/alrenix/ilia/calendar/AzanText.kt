/*
 * The recited lines of the azan, in order, each with how many times it is said. A voice's marks
 * (Muezzin.marks) hold the millisecond at which each of these lines starts.
 */
package ir.alrenix.ilia.calendar

/** متن اذان، سطر به سطر. */
object AzanText {
    /** One recited line and its repeat count. */
    data class Line(val text: String, val count: Int)

    val LINES = listOf(
        Line("اللهُ أَکْبَر", 4),
        Line("أَشْهَدُ أَنْ لا إِلٰهَ إِلّا الله", 2),
        Line("أَشْهَدُ أَنَّ مُحَمَّداً رَسُولُ الله", 2),
        Line("أَشْهَدُ أَنَّ عَلِیّاً وَلِیُّ الله", 2),
        Line("حَیَّ عَلَی الصَّلاة", 2),
        Line("حَیَّ عَلَی الفَلاح", 2),
        Line("حَیَّ عَلیٰ خَیْرِ العَمَل", 2),
        Line("اللهُ أَکْبَر", 2),
        Line("لا إِلٰهَ إِلّا الله", 2),
    )

    /** Index of the line being recited [ms] into a voice with these [marks]; -1 before the first mark. */
    fun line(marks: List<Int>, ms: Int): Int = marks.indexOfLast { it <= ms }.coerceAtMost(LINES.lastIndex)
}

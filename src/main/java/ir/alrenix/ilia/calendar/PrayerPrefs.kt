package ir.alrenix.ilia.calendar

/**
 * Prayer settings: location, which prayers play the azan, muezzin voices,
 * reminders and playback options.
 *
 * @property city         chosen location
 * @property cityChosen   whether the city has been chosen
 * @property azanOn       prayers that play the azan
 * @property muezzinId    the muezzin every prayer uses unless [split] is on
 * @property split        per-prayer muezzin on
 * @property perPrayerId  [PrayTimes.Key] → muezzin id for the split mode
 * @property reminderOn   reminder on
 * @property reminderMin  reminder lead in minutes
 * @property playInSilent play even when the device is muted
 * @property mutedDay     day the azan was muted
 * @property azanScreen   azan turns the screen on
 */
data class PrayerPrefs(
    val city: City,
    val cityChosen: Boolean,
    val azanOn: Set<PrayTimes.Key>,
    val muezzinId: String,
    val split: Boolean,
    val perPrayerId: Map<PrayTimes.Key, String>,
    val reminderOn: Boolean,
    val reminderMin: Int,
    val playInSilent: Boolean,
    val mutedDay: Int,
    val azanScreen: Boolean,
    val volume: Int,
    val fadeIn: Boolean,
    /** volume key stops the playing azan */
    val volumeKeyStops: Boolean,
    /** per-prayer time corrections in minutes */
    val adjust: Map<PrayTimes.Key, Int>,
    /** سحر alert toggle */
    val saharOn: Boolean,
    /** سحر alert lead in minutes */
    val saharMin: Int,
    /** افطار alert toggle */
    val iftarOn: Boolean,
) {
    /** Muezzin used when [split] is off. */
    val muezzin: Muezzin get() = Voices.of(muezzinId)

    /** The muezzin for this prayer: its own voice in split mode, falling back to [muezzinId]. */
    fun muezzinFor(k: PrayTimes.Key): Muezzin =
        if (split) Voices.of(perPrayerId[k] ?: muezzinId) else muezzin

    /** Prayer times of the given day number for [city], with [adjust] applied. */
    fun times(jdn: Int): PrayTimes.Day = PrayTimes.compute(jdn, city.lat, city.lng, adjust)
}

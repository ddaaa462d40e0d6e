package ir.alrenix.ilia.calendar

/** A city of the picker (assets/cities.json): id, name, province and coordinates. */
data class City(val id: Int, val name: String, val province: String, val lat: Double, val lng: Double)

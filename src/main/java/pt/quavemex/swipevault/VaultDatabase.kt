/*
 * Room database holding Inspiration rows, with tag lists stored through TagsConverter and reached
 * via InspirationsDao.
 */
package pt.quavemex.swipevault

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [Inspiration::class],
    version = 1,
    exportSchema = false,
)
@TypeConverters(TagsConverter::class)
abstract class VaultDatabase : RoomDatabase() {
    abstract fun inspirations(): InspirationsDao
}

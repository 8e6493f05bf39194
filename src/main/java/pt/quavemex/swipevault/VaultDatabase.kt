package pt.quavemex.swipevault

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [Inspiration::class],
    version = 1,
    exportSchema = false,
)
abstract class VaultDatabase : RoomDatabase() {
    abstract fun inspirations(): InspirationsDao
}

/*
 * Room queries and writes for the inspirations table, offering live and one-off reads in
 * newest-first order.
 */
package pt.quavemex.swipevault

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface InspirationsDao {
    @Query("SELECT * FROM inspirations ORDER BY createdAt DESC")
    fun observe(): Flow<List<Inspiration>>

    @Query("SELECT * FROM inspirations ORDER BY createdAt DESC")
    suspend fun snapshot(): List<Inspiration>

    /**
     * A second insert with an existing id throws instead of replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(item: Inspiration)

    @Update
    suspend fun update(item: Inspiration): Int

    @Delete
    suspend fun delete(item: Inspiration)
}

/*
 * One search suggestion row keyed by _id; only _id has no default, and the suggest_ columns other
 * than year and duration feed the DAO cursor.
 */
package tv.solvinia.mytvonline.search

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class SearchableEntity (
        val type: String? = null,
        @PrimaryKey val _id: String,
        val suggest_intent_extra_data: String? = null,
        val suggest_text_1: String? = null,
        val suggest_text_2: String? = null,
        val suggest_result_card_image: String? = null,
        val suggest_production_year: String? = null,
        val suggest_duration: String? = null
)

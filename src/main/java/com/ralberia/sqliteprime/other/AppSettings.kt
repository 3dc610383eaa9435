/*
 * Lazily creates one shared AppSettings object along with the app's default SharedPreferences, and
 * exposes two boolean settings read from those preferences. Both getters read the companion's
 * preferences field, so getInstance or setPreferences must run before either getter is called, or
 * the non-null assertion throws.
 */
package com.ralberia.sqliteprime.other

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.ralberia.sqliteprime.MyApp

class AppSettings {

    companion object {

        private var preferences: SharedPreferences? = null
        private var instance : AppSettings? = null

        private const val limitTextLinesKey = "pref_limit_field_text_lines_in_form_view"
        private const val foreignKeysKey = "pref_foreign_keys_constraint"

        fun setPreferences(preferences: SharedPreferences) {
            this.preferences = preferences
        }

        fun setInstance(instance: AppSettings) {
            this.instance = instance
        }

        fun getInstance() : AppSettings {
            if(instance == null) {
                setInstance(AppSettings())
                setPreferences(PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance()))
            }
            return instance as AppSettings
        }
    }

    /**
     * Returns true when the key has never been stored, while the foreign-keys setting below
     * defaults to false.
     */
    fun isLimitTextLines() : Boolean {
        return preferences !!.getBoolean(limitTextLinesKey , true)
    }

    fun isForeignKeysConstraint() : Boolean {
        return preferences !!.getBoolean(foreignKeysKey , false)
    }
}

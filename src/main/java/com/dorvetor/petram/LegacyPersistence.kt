/*
 * Persists local state in three stores: messages as a JSON array in the default shared
 * preferences; token, user, messaging token and analytic events as files in the app's private
 * files directory; and completed actions, application version and locale code in the "Enspire"
 * preferences. The loaders catch exceptions from reading and parsing and return null or an empty
 * list, so a missing or corrupt entry reads as no data. Each save replaces the whole stored value,
 * and the completed-action helpers read a copy, change it and write it back.
 */
package com.dorvetor.petram

import android.content.Context
import android.preference.PreferenceManager
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Message
import com.dorvetor.petram.models.Token
import com.dorvetor.petram.models.User
import java.io.File
import java.io.IOException

class LegacyPersistence {
    companion object {
        /**
         * Used as a key in the default shared preferences, not as a file name.
         */
        val messagesFileName = "messages"
        /**
         * This key and the next three name files in context.filesDir.
         */
        val tokenFileName = "com.dorvetor.token"
        val userFileName = "com.dorvetor.user"
        val analyticEventsFileName = "com.dorvetor.analytic-events"
        val messagingTokenFileName = "com.dorvetor.messaging-token"
        /**
         * This key and the next two are keys in the "Enspire" preferences.
         */
        val completedActions = "com.dorvetor.completed-actions"
        val currentLocaleCode = "com.dorvetor.current-locale-code"
        val applicationVersion = "com.dorvetor.app-version"
    }

    private inline fun <reified T> fromJson(gson: Gson, json: String): T =
            gson.fromJson(json, object : TypeToken<T>() {}.type)

    fun loadMessages(context: Context): ArrayList<Message> {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key yields "[]", which parses to an empty list; the elvis covers a null
        // result.
        val messages = preferences.getString(messagesFileName, "[]") ?: return arrayListOf()

        return try {
            Gson().fromJson(messages, object: TypeToken<ArrayList<Message>>(){}.type)
        } catch(e: Exception) {
            ArrayList()
        }
    }

    fun saveMessages(context: Context, messages: ArrayList<Message>) {
        val json = Gson().toJson(messages)

        // commit writes synchronously, so the calling thread waits for the disk write; its result
        // is ignored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(messagesFileName, json).commit()
    }

    fun clearMessages(context: Context): Boolean {
        // Clearing stores an empty JSON array instead of removing the key, and reports true
        // whatever commit returned.
        saveMessages(context, arrayListOf())
        return true
    }

    @Throws(IOException::class)
    fun saveMessagingToken(context: Context, token: String) {
        // MODE_PRIVATE truncates an existing file, so each save replaces the previous token
        // entirely.
        context.openFileOutput(messagingTokenFileName, Context.MODE_PRIVATE).use {
            it.write(token.toByteArray())
            it.close()
        }
    }

    fun loadMessagingToken(context: Context): String? = try {
        // readText decodes UTF-8, matching the default charset of toByteArray in the save; a
        // missing file falls into the catch and gives null.
        File(context.filesDir, messagingTokenFileName).readText()
    } catch(e: Exception) {
        null
    }

    /**
     * delete returns false when no file existed, as well as when deletion fails.
     */
    fun clearMessagingToken(context: Context): Boolean =
            File(context.filesDir, messagingTokenFileName).delete()

    @Throws(IOException::class)
    fun saveToken(context: Context, token: Token) {
        val serialized = Gson().toJson(token)
        val data = serialized.toByteArray()
        context.openFileOutput(tokenFileName, Context.MODE_PRIVATE).use {
            it.write(data)
            it.close()
        }
    }

    fun loadToken(context: Context): Token? = try {
        val serialized = File(context.filesDir, tokenFileName).readText()
        // A missing file or JSON that Gson can't map to Token gives null.
        val token: Token = Gson().fromJson(serialized, object : TypeToken<Token>() {}.type)
        token
    } catch(e: Exception) {
        null
    }

    fun clearToken(context: Context): Boolean = File(context.filesDir, tokenFileName).delete()

    @Throws(IOException::class)
    fun saveUser(context: Context, user: User) {
        val serialized = Gson().toJson(user)
        val data = serialized.toByteArray()
        context.openFileOutput(userFileName, Context.MODE_PRIVATE).use {
            it.write(data)
            it.close()
        }
    }

    fun loadUser(context: Context): User? = try {
        val serialized = File(context.filesDir, userFileName).readText()
        val user: User = Gson().fromJson(serialized, object : TypeToken<User>() {}.type)
        // A stored user without a username is still returned at once while a currentUser request
        // is started; only an error-free result replaces the saved user and Petram.user.
        if (user.username == null) {
            val owner = ProcessLifecycleOwner.get()
            val data = Petram.api.currentUser(context, user.id)
            data.observe(owner) { result ->
                when {
                    result.error == null -> {
                        val freshUser = result.user!!

                        Petram.storage.saveUser(context, freshUser)
                        Petram.user = freshUser
                    }
                }
            }
        }

        user
    } catch(e: Exception) {
        null
    }

    fun clearUser(context: Context): Boolean = File(context.filesDir, userFileName).delete()

    @Throws(IOException::class)
    fun saveAnalyticEvents(context: Context, events: ArrayList<AnalyticEvent>) {
        val serialized = Gson().toJson(events)
        val data = serialized.toByteArray()
        context.openFileOutput(analyticEventsFileName, Context.MODE_PRIVATE).use {
            it.write(data)
            it.close()
        }
    }

    /**
     * A missing or unreadable file gives an empty list, which Analytics.loadEvents adds ahead of
     * its buffer with no null check.
     */
    fun loadAnalyticEvents(context: Context): ArrayList<AnalyticEvent> = try {
        val serialized = File(context.filesDir, analyticEventsFileName).readText()
        val events: ArrayList<AnalyticEvent> = Gson().fromJson(serialized, object : TypeToken<ArrayList<AnalyticEvent>>() {}.type)
        events
    } catch(e: Exception) {
        ArrayList()
    }

    fun clearAnalyticEvents(context: Context): Boolean = File(context.filesDir, analyticEventsFileName).delete()

    /**
     * Rereads the preference set on every call; true only when id is in it.
     */
    fun completedAction(context: Context, id: String): Boolean {
        val existing = completedActions(context)
        return when {
            existing.contains(id) -> true
            else -> false
        }
    }

    fun addCompletedAction(context: Context, id: String) {
        val existing = completedActions(context)
        when {
            // An id already present returns early, so no write happens.
            existing.contains(id) -> return
        }
        // Changes the copy from completedActions, not the set held by SharedPreferences.
        existing.add(id)
        saveCompletedActions(context, existing)
    }

    fun removeCompletedAction(context: Context, id: String) {
        val existing = completedActions(context)
        when {
            !existing.contains(id) -> return
        }
        existing.remove(id)
        saveCompletedActions(context, existing)
    }

    fun completedActions(context: Context): MutableSet<String> {
        // The "Enspire" file is separate from the default preferences used by the message methods.
        val preferences = context.getSharedPreferences("Enspire", Context.MODE_PRIVATE)
        // Copy, since the set returned by SharedPreferences must not be modified
        return LinkedHashSet(preferences.getStringSet(completedActions, LinkedHashSet()) ?: LinkedHashSet())
    }

    fun saveCompletedActions(context: Context, completed: MutableSet<String>) {
        val preferences = context.getSharedPreferences("Enspire", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putStringSet(completedActions, completed)
        editor.commit()
    }

    fun clearCompletedActions(context: Context) {
        val preferences = context.getSharedPreferences("Enspire", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // Stores an empty set instead of removing the key, so completedActions reads an empty set
        // either way.
        editor.putStringSet(completedActions, LinkedHashSet())
        editor.commit()
    }

    fun applicationVersion(context: Context): String? {
        val preferences = context.getSharedPreferences("Enspire", Context.MODE_PRIVATE)
        return preferences.getString(applicationVersion, null)
    }

    fun setApplicationVersion(context: Context, version: String) {
        val preferences = context.getSharedPreferences("Enspire", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(applicationVersion, version)
        editor.commit()
    }

    fun clearApplicationVersion(context: Context) {
        val preferences = context.getSharedPreferences("Enspire", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // putStringSet with a null value removes the key, so applicationVersion then returns null.
        editor.putStringSet(applicationVersion, null)
        editor.commit()
    }

    fun currentLocaleCode(context: Context): String? {
        val preferences = context.getSharedPreferences("Enspire", Context.MODE_PRIVATE)
        return preferences.getString(currentLocaleCode, null)
    }

    fun setLocaleCode(context: Context, code: String) {
        val preferences = context.getSharedPreferences("Enspire", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(currentLocaleCode, code)
        editor.commit()
    }

    fun clearLocaleCode(context: Context) {
        val preferences = context.getSharedPreferences("Enspire", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // A null set removes the key, the same way clearApplicationVersion does.
        editor.putStringSet(currentLocaleCode, null)
        editor.commit()
    }
}

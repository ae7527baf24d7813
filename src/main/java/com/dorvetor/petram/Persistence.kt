/*
 * Keeps the app's messages, auth token, user, messaging token, completed action ids, app version
 * and locale code as strings in one preferences store, and keeps analytic events in an encrypted
 * file under filesDir. Every accessor reopens the store through prefs, which tries encrypted
 * preferences first and falls back to plain private preferences. Objects go through Gson as JSON,
 * and reads that fail to parse return an empty list, an empty set or null rather than throwing.
 * migrate moves each legacy value across once, clears it from the legacy store, and sets a flag in
 * the same preferences so later calls return at once.
 */
package com.dorvetor.petram

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorvetor.petram.models.AnalyticEvent
import com.dorvetor.petram.models.Message
import com.dorvetor.petram.models.Token
import com.dorvetor.petram.models.User
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException

class Persistence {
    companion object {
        /**
         * These are preference keys, except analyticEventsFileName, which names a file under
         * filesDir.
         */
        val messagesFileName = "messages"
        val tokenFileName = "com.enspire.token"
        val userFileName = "com.enspire.user"
        val analyticEventsFileName = "com.enspire.analytic-events"
        val messagingTokenFileName = "com.enspire.messaging-token"
        val completedActions = "com.enspire.completed-actions"
        val currentLocaleCode = "com.enspire.current-locale-code"
        val applicationVersion = "com.enspire.app-version"
        val migrated = "com.enspire.migrated-persistence"

        /**
         * The source that migrate reads from and then clears.
         */
        val legacy = LegacyPersistence()
    }

    /**
     * The reified T lets a TypeToken keep generic type arguments that erasure would otherwise
     * drop. loadToken and loadUser use this helper, while the list reads pass their TypeToken
     * explicitly.
     */
    private inline fun <reified T> Gson.fromJson(json: String) =
        fromJson<T>(json, object : TypeToken<T>() {}.type)

    // Falls back to plain private preferences when the encrypted store can't be opened.
    fun prefs(context: Context): SharedPreferences {
        try {
            return EncryptedSharedPreferences.create(
                context,
                "prefs",
                MasterKey
                    .Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // The telemetry event has no properties. Values written while falling back go to a
            // different file from the encrypted one, so each store sees only its own data.
            Petram.analytics.track(
                AnalyticEvent.telemetry(
                    context,
                    "ANDROID_PREFS",
                    HashMap()
                )
            )
            return context.getSharedPreferences("Enspire", Context.MODE_PRIVATE)
        }
    }

    /**
     * Opens an encrypted handle to name under filesDir. Key or I/O failures propagate to the
     * caller, as the Throws annotation declares.
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun file(context: Context, name: String): EncryptedFile {
        // Uses the same AES256_GCM key scheme and the builder's default alias as prefs, so the
        // file and the preferences share one master key.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedFile.Builder(
            context,
            File(context.filesDir, name),
            masterKey,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB

        ).build()
    }

    // Copies everything from the legacy storage once, then marks the migration as done.
    internal fun migrate(context: Context) {
        val prefs = prefs(context)
        // The flag lives in the new store, so a completed migration is never repeated.
        if (prefs.getBoolean(migrated, false)) {
            return
        }

        // List-valued data is copied even when empty, because the legacy loads return lists rather
        // than null.
        saveMessages(context, legacy.loadMessages(context))
        legacy.clearMessages(context)

        // Nullable values are written and cleared only when the legacy store has them.
        val messagingToken = legacy.loadMessagingToken(context)
        if (messagingToken != null) {
            saveMessagingToken(context, messagingToken)
            legacy.clearMessagingToken(context)
        }

        val token = legacy.loadToken(context)
        if (token != null) {
            saveToken(context, token)
            // The legacy user's refresh below sends it (userService reads Petram.token).
            Petram.token = token
            legacy.clearToken(context)
        }


        val user = legacy.loadUser(context)
        if (user != null) {
            saveUser(context, user)
            legacy.clearUser(context)
        }

        saveAnalyticEvents(context, legacy.loadAnalyticEvents(context))
        legacy.clearAnalyticEvents(context)

        saveCompletedActions(context, legacy.completedActions(context))
        legacy.clearCompletedActions(context)

        val legacyApplicationVersion = legacy.applicationVersion(context)
        if (legacyApplicationVersion != null) {
            setApplicationVersion(context, legacyApplicationVersion)
            legacy.clearApplicationVersion(context)
        }

        val legacyCurrentLocaleCode = legacy.currentLocaleCode(context)
        if (legacyCurrentLocaleCode != null) {
            setLocaleCode(context, legacyCurrentLocaleCode)
            legacy.clearLocaleCode(context)
        }

        // The flag is written last and synchronously, after every copy above has run.
        prefs.edit().putBoolean(migrated, true).commit()
    }

    /**
     * A missing key falls back to "[]", so the result is an empty list. Malformed JSON also ends
     * in an empty list through the catch.
     */
    fun loadMessages(context: Context): ArrayList<Message> {
        val messagesString = prefs(context)
            .getString(messagesFileName, "[]")
            ?: return ArrayList()

        return try {
            Gson()
                .fromJson(
                    messagesString,
                    object : TypeToken<ArrayList<Message>>() {}.type
                )
        } catch (e: Exception) {
            ArrayList()
        }
    }

    fun saveMessages(context: Context, messages: ArrayList<Message>) {
        // The whole list is re-serialized on each save, and commit writes it synchronously.
        prefs(context)
            .edit()
            .putString(messagesFileName, Gson().toJson(messages))
            .commit()
    }

    fun clearMessages(context: Context): Boolean {
        saveMessages(context, ArrayList())
        // Returns true whatever the commit result was.
        return true
    }

    fun saveMessagingToken(context: Context, token: String) {
        prefs(context)
            .edit()
            .putString(messagingTokenFileName, token)
            .commit()
    }

    fun loadMessagingToken(context: Context): String? =
         prefs(context).getString(messagingTokenFileName, null)


    fun clearMessagingToken(context: Context) =
        prefs(context)
            .edit()
            .remove(messagingTokenFileName)
            .commit()

    /**
     * Returns the commit result: true when the write reached storage.
     */
    fun saveToken(context: Context, token: Token) =
        Gson().toJson(token).let {
            prefs(context)
                .edit()
                .putString(tokenFileName, it)
                .commit()
        }

    /**
     * A missing key reads as "". The blank check returns null from loadToken itself, because let
     * is inline. JSON that fails to parse also gives null.
     */
    fun loadToken(context: Context): Token? =
        prefs(context).getString(tokenFileName, "")
            ?.let { if (it.isBlank()) return null else it }
            ?.let {
                try {
                    Gson().fromJson<Token>(it)
                } catch (_: Exception) {
                    null
                }
            }

    fun clearToken(context: Context) =
        prefs(context)
            .edit()
            .remove(tokenFileName)
            .commit()

    /**
     * Overwrites the previous user with the full JSON of the one passed in.
     */
    fun saveUser(context: Context, user: User) =
        Gson().toJson(user).let {
            prefs(context).edit().putString(userFileName, it).commit()
        }

    // Returns the stored user; when it has no username, a refresh is fetched in the background.
    fun loadUser(context: Context): User? {
        try {
           // A missing key reads as "", which Gson parses to null. The username access then
           // throws, and the catch turns that into a null result.
           return prefs(context).getString(userFileName, "")
               ?.let {
                   val user = Gson().fromJson<User>(it)
                   if (user.username == null) {
                       // The caller still receives the stored user without a username. The
                       // refreshed user arrives later through the observer.
                       val api = Petram.api

                       // The observer is bound to the process lifecycle, so it stays active
                       // outside any screen. On a response without an error, it stores the user
                       // and also sets it as Petram.user.
                       api.currentUser(context, user.id)
                           .observe(ProcessLifecycleOwner.get()) { response ->
                               if (response.error == null) {
                                   Petram.storage.saveUser(context, response.user!!)
                                   Petram.user = response.user!!
                               }
                           }
                   }
                   return user
               }
        } catch (_: Exception) { }
        return null
    }

    fun clearUser(context: Context) =
        prefs(context).edit().remove(userFileName).commit()


    fun saveAnalyticEvents(context: Context, events: ArrayList<AnalyticEvent>) {
        // The events are serialized to JSON bytes in the platform default charset.
        // loadAnalyticEvents decodes them as UTF-8.
        Gson().toJson(events).toByteArray()
            .let {
                try {
                    file(context, analyticEventsFileName)
                        ?.openFileOutput()
                        .use { stream ->
                            stream?.write(it)
                            stream?.close()
                        }
                } catch (e: Exception) {
                    // A write failure is only logged, so the caller cannot tell the events were
                    // not saved.
                    Log.d("PETRAM", "Failed to save analytic events " + " $e")
                }
            }
    }

    fun loadAnalyticEvents(context: Context): ArrayList<AnalyticEvent> {
        try {
            // Reads the whole encrypted file into memory. A missing file, a decryption error or
            // bad JSON all end in an empty list.
            return file(context, analyticEventsFileName)
                ?.openFileInput()
                ?.readBytes()
                ?.let {
                    Gson().fromJson<ArrayList<AnalyticEvent>>(
                        String(it, Charsets.UTF_8),
                        object : TypeToken<ArrayList<AnalyticEvent>>() {}.type
                    )
                } ?: ArrayList()
        } catch (e: Exception) {
            return ArrayList()
        }
    }

    /**
     * Deletes the underlying file directly, without the encrypted wrapper. Returns whether the
     * delete succeeded.
     */
    fun clearAnalyticEvents(context: Context) =
        File(context.filesDir, analyticEventsFileName).delete()

    /**
     * Each check reloads and parses the whole set from preferences.
     */
    fun completedAction(context: Context, id: String): Boolean {
        val completedActions = completedActions(context)
        return completedActions.contains(id)
    }

    fun addCompletedAction(context: Context, id: String) {
        // The set is saved only when it changes, so an id is stored at most once. Adding an
        // existing id writes nothing.
        val completedActions = completedActions(context)
        if (!completedActions.contains(id)) {
            completedActions.add(id)
            saveCompletedActions(context, completedActions)
        }
    }

    fun removeCompletedAction(context: Context, id: String) {
        // Removing an absent id is a no-op with no write.
        val completedActions = completedActions(context)
        if (completedActions.contains(id)) {
            completedActions.remove(id)
            saveCompletedActions(context, completedActions)
        }
    }

    fun completedActions(context: Context): MutableSet<String> {
        val prefs = prefs(context)
        val gson = Gson()
        // The ids are stored as a JSON array. A null parse result, or a missing or malformed
        // value, gives an empty mutable set. Order is kept because toMutableSet builds a linked
        // set.
        return try {
            gson.fromJson<List<String>>(
                prefs(context)
                    .getString(completedActions, "[]") ?: return emptyList<String>().toMutableSet(),
                    object : TypeToken<List<String>>() {}.type
                ) ?.toMutableSet() ?:
                emptyList<String>().toMutableSet()
        } catch (_: Exception) {
            return emptyList<String>().toMutableSet()
        }
    }

    /**
     * The set is written as a JSON list, which matches the List<String> type that completedActions
     * parses.
     */
    fun saveCompletedActions(context: Context, completed: Set<String>) =
        prefs(context).edit()
            .putString(
                completedActions,
                Gson().toJson(completed.toList())
            )
            .commit()

    fun clearCompletedActions(context: Context) =
        prefs(context).edit().remove(completedActions).commit()

    /**
     * Returns null when no version was ever stored, unlike the token read, which defaults to an
     * empty string.
     */
    fun applicationVersion(context: Context) =
        prefs(context).getString(applicationVersion, null)

    /**
     * Returns the commit result, like the other setters.
     */
    fun setApplicationVersion(context: Context, version: String) =
        prefs(context).edit().putString(applicationVersion, version).commit()

    fun clearApplicationVersion(context: Context) =
        prefs(context).edit().remove(applicationVersion).commit()

    /**
     * Null when no locale code has been stored, because the default is null rather than an empty
     * string.
     */
    fun currentLocaleCode(context: Context): String? =
        prefs(context).getString(currentLocaleCode, null)

    fun setLocaleCode(context: Context, code: String) =
        prefs(context).edit().putString(currentLocaleCode, code).commit()

    /**
     * Removes the key, so currentLocaleCode returns null again afterwards.
     */
    fun clearLocaleCode(context: Context) =
        prefs(context).edit().remove(currentLocaleCode).commit()
 }

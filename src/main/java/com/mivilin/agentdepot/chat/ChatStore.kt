/*
 * Keeps the chat's local SQLite copy: a messages table indexed by room and time, and a kv table
 * holding the key pair under "cles" and member fingerprints under "emp:<id>". Stored blobs go
 * through Coffre.chiffrer on write and Coffre.dechiffrer on read.
 */
package com.mivilin.agentdepot.chat

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Stockage local du chat : SQLite, avec chiffrement via le Coffre de cet appareil.
 *
 * Texte des messages, mémoire des empreintes et paire de clés sont chiffrés avant
 * d'atterrir sur le disque.
 */
class ChatStore(ctx: Context) : SQLiteOpenHelper(ctx.applicationContext, "chat.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE messages(id INTEGER PRIMARY KEY AUTOINCREMENT, salon TEXT NOT NULL, " +
                "exp_id INTEGER NOT NULL, serveur_id INTEGER, ts INTEGER NOT NULL, " +
                "mien INTEGER NOT NULL, contenu BLOB NOT NULL)"
        )
        // This composite index matches liste's filter on salon and its ordering by ts.
        db.execSQL("CREATE INDEX idx_msg_salon ON messages(salon, ts)")
        db.execSQL("CREATE TABLE kv(k TEXT PRIMARY KEY, v BLOB NOT NULL)") // clés privées + empreintes connues
    }
    /**
     * Left empty because only schema version 1 exists.
     */
    override fun onUpgrade(db: SQLiteDatabase, ancienne: Int, nouvelle: Int) {}

    // --- Paire de clés (chiffrée) ---

    fun cles(): ChatCrypto.Cles? {
        readableDatabase.rawQuery("SELECT v FROM kv WHERE k='cles'", null).use { c ->
            if (!c.moveToFirst()) return null
            // The layout is the 32-byte public key followed by the 32-byte secret key, as
            // sauverCles writes it.
            val brut = Coffre.dechiffrer(c.getBlob(0))       // pub(32) + sec(32)
            return ChatCrypto.Cles(brut.copyOfRange(0, 32), brut.copyOfRange(32, 64))
        }
    }

    fun sauverCles(c: ChatCrypto.Cles) {
        val cv = ContentValues().apply {
            put("k", "cles"); put("v", Coffre.chiffrer(c.publique + c.secrete))
        }
        // CONFLICT_REPLACE on the primary key k overwrites any earlier pair.
        writableDatabase.insertWithOnConflict("kv", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // --- Messages ---

    fun ajouter(salon: String, expId: Int, serveurId: Int?, ts: Long, mien: Boolean, json: String) {
        // Anti-doublon : un message déjà reçu (même id serveur) n'est pas réinséré.
        if (serveurId != null) {
            // The duplicate check covers every salon, not only the target one.
            val existe = writableDatabase.rawQuery(
                "SELECT 1 FROM messages WHERE serveur_id=?", arrayOf(serveurId.toString())
            ).use { it.moveToFirst() }
            // Example: serveurId 42 added twice leaves one row; a null serveurId skips the check,
            // so such messages are always inserted.
            if (existe) return
        }
        val cv = ContentValues().apply {
            put("salon", salon); put("exp_id", expId); serveurId?.let { put("serveur_id", it) }
            put("ts", ts); put("mien", if (mien) 1 else 0)
            put("contenu", Coffre.chiffrer(json.toByteArray(Charsets.UTF_8)))
        }
        writableDatabase.insert("messages", null, cv)
    }

    /** Les plus récents d'abord ; les messages illisibles sont ignorés. */
    fun liste(salon: String, limite: Int = 300): List<MsgLocal> {
        val out = mutableListOf<MsgLocal>()
        // id DESC breaks ties between rows with the same ts, latest insert first.
        readableDatabase.rawQuery(
            "SELECT id, exp_id, ts, mien, contenu FROM messages WHERE salon=? ORDER BY ts DESC, id DESC LIMIT ?",
            arrayOf(salon, limite.toString())
        ).use { c ->
            while (c.moveToNext()) {
                // A row that fails to decrypt is skipped, so the result can hold fewer than limite
                // entries.
                val json = try {
                    String(Coffre.dechiffrer(c.getBlob(4)), Charsets.UTF_8)
                } catch (e: Exception) { continue }
                out.add(MsgLocal(c.getLong(0), salon, c.getInt(1), c.getInt(3) == 1, c.getLong(2), json))
            }
        }
        return out
    }

    /** Efface tout le chat local. */
    fun effacerTout() {
        writableDatabase.execSQL("DELETE FROM messages")
        // Clearing kv also drops the key pair, so cles() returns null afterwards.
        writableDatabase.execSQL("DELETE FROM kv")
    }

    // --- Empreintes déjà vues des membres ---

    fun empreinteConnue(id: Int): String? {
        // Returns null both when nothing is stored for this id and when decryption fails.
        readableDatabase.rawQuery("SELECT v FROM kv WHERE k=?", arrayOf("emp:$id")).use { c ->
            return if (c.moveToFirst()) try { String(Coffre.dechiffrer(c.getBlob(0)), Charsets.UTF_8) } catch (e: Exception) { null } else null
        }
    }

    fun memoriserEmpreinte(id: Int, emp: String) {
        val cv = ContentValues().apply {
            put("k", "emp:$id"); put("v", Coffre.chiffrer(emp.toByteArray(Charsets.UTF_8)))
        }
        writableDatabase.insertWithOnConflict("kv", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }
}

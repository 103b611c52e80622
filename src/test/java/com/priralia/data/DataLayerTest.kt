/*
 * Each test signs accounts up through AppTest, acts on PriraLiaUser, ChatManager, chats and
 * MatchesController, and idles after every write. userOf then rebuilds a fresh PriraLiaUser from a
 * single-value read of the profile node, so each check sees what is stored rather than the
 * in-memory object it wrote through.
 */
package com.priralia.data

import android.content.Context
import android.os.Parcel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.priralia.AppTest
import com.priralia.ui.profile.MatchesController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.util.Date

/**
 * The rules the screens rest on: profiles read back as screens read them, chats of two users,
 * saved matches, and a user handed to the profile screen in a Parcel.
 */
class DataLayerTest : AppTest() {

    @Test
    fun profileWritesReadBackAsScreensReadThem() {
        val uid = signUp("cara@data.example.com", mapOf(DatabaseKeys.firstName to "Cara"))
        val user = userOf(uid)
        // Missing means no subscription, not null.
        assertEquals(false, user.hasSubscription)
        // Assigning fields on the loaded user writes them to the database, and the idle before the
        // second read lets those writes land.
        user.lastName = "Lee"
        user.maxYearsAboveAge = 5L
        user.personalityDescriptions = listOf("Kind", "Funny")
        // ChatActivity keeps the countdown start in seconds; a whole second reads back as a Long.
        user.beginningTimeOfCountdown = 1_700_000_000.0
        // iOS is assigned here, yet Android is read back below.
        user.platform = "iOS"
        idle()

        val read = userOf(uid)
        assertEquals(uid, read.userUid)
        assertEquals("Cara Lee", "${read.firstName} ${read.lastName}")
        assertEquals(5L, read.maxYearsAboveAge)
        assertEquals(listOf("Kind", "Funny"), read.personalityDescriptions)
        // The delta is exactly 0.0, because the whole-second Long converts back to the same
        // Double.
        assertEquals(1_700_000_000.0, read.beginningTimeOfCountdown!!, 0.0)
        assertEquals("Android", read.platform)
    }

    @Test
    fun chatMessagesReachBothUsersUnderOneKeyAndCountUnread() {
        val anna = signUp("anna@data.example.com")
        val ben = signUp("ben@data.example.com")
        // Dates are in milliseconds. The second message comes 60,500 ms after the first, and the
        // extra half second checks that dates keep their milliseconds.
        ChatManager(ben, anna).addMessage("Hi Anna", ben, Date(1_700_000_000_000))
        idle()
        ChatManager(ben, anna).addMessage("Are you there?", ben, Date(1_700_000_060_500))
        idle()
        // Anna answers with the uids in the other order.
        ChatManager(anna, ben).addMessage("Yes!", anna, Date(1_700_000_120_000))
        idle()

        val annaChat = userOf(anna).chats!!.single()
        val benChat = userOf(ben).chats!!.single()
        // Both copies share one key, because the key is built from the sorted uids whichever order
        // ChatManager gets them in.
        assertEquals(annaChat.key, benChat.key)
        for (chat in listOf(annaChat, benChat)) {
            assertEquals(listOf("Hi Anna", "Are you there?", "Yes!"), chat.messages.map { it.text })
            assertEquals(Date(1_700_000_060_500), chat.messages[1].date)
            assertEquals("Yes!", chat.latestMessage!!.text)
        }
        assertEquals(ben, annaChat.otherUserUid(anna))
        assertEquals(anna, benChat.otherUserUid(ben))
        // Anna received two of the three messages and Ben one. With a single chat, Anna's
        // numberOfUnreadMessages is also 2.
        assertEquals(2, annaChat.unreadMessageCount!!.toInt())
        assertEquals(1, benChat.unreadMessageCount!!.toInt())
        assertEquals(2, userOf(anna).numberOfUnreadMessages.toInt())

        // Anna opens the chat and spends a free message: only her copy changes.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("anna@data.example.com", "secret1")
        idle()
        annaChat.resetUnreadMessages(userOf(anna).userRef)
        annaChat.freeMessageCount = 2
        idle()
        val annaAfter = userOf(anna).chats!!.single()
        val benAfter = userOf(ben).chats!!.single()
        assertEquals(0, annaAfter.unreadMessageCount!!.toInt())
        assertEquals(2, annaAfter.freeMessageCount!!.toInt())
        assertEquals(1, benAfter.unreadMessageCount!!.toInt())
        // Ben's copy never had a free message count written, so it reads as null.
        assertNull(benAfter.freeMessageCount)
    }

    @Test
    fun savedMatchAppearsInAndLeavesTheSavedList() {
        val dan = signUp("dan@data.example.com")
        val eve = signUp("eve@data.example.com")
        val me = signUp("me@data.example.com")
        userOf(me).addUserToSavedMatches(dan)
        idle()
        userOf(me).addUserToSavedMatches(eve)
        idle()
        // Compared as a set, because the order of saved matches is not asserted.
        assertEquals(setOf(dan, eve), userOf(me).savedMatches!!.toSet())

        userOf(me).deleteUserFromSavedMatches(dan)
        idle()
        assertEquals(listOf(eve), userOf(me).savedMatches)
    }

    @Test
    fun matchFromServerOrDatabaseSurvivesTheUserParcel() {
        // savedMatches is stored as a map from uid to a string, and the user exposes its keys as a
        // list.
        val fay = signUp("fay@data.example.com", mapOf(
            DatabaseKeys.firstName to "Fay",
            DatabaseKeys.cmHeight to 165,
            DatabaseKeys.personalityDescriptions to listOf("Calm", "Kind"),
            DatabaseKeys.savedMatches to mapOf("someone" to "1700000000000")))
        val me = signUp("gus@data.example.com")
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.priralia", Context.MODE_PRIVATE)
        // MatchesController asks the matching server for gus's matches, and Fay is the only other
        // account, so she is the single result.
        val fromServer = MatchesController(me, 0, prefs).getListOfMatchesForUser().single()

        // The user from the server and the user read from the database must both carry the same
        // fields through a Parcel round trip.
        for (user in listOf(fromServer, userOf(fay))) {
            val parcel = Parcel.obtain()
            parcel.writeParcelable(user, 0)
            // Rewinds to the start so the read sees what was just written.
            parcel.setDataPosition(0)
            val copy = parcel.readParcelable<PriraLiaUser>(PriraLiaUser::class.java.classLoader)!!
            parcel.recycle()
            assertEquals(fay, copy.userUid)
            assertEquals("Fay", copy.firstName)
            assertEquals(165, copy.cmHeight!!.toInt())
            assertEquals(listOf("Calm", "Kind"), copy.personalityDescriptions)
            assertEquals(listOf("someone"), copy.savedMatches)
        }
    }

    /** The profile as a screen builds it from a single-value read of its node. */
    private fun userOf(uid: String): PriraLiaUser {
        var user: PriraLiaUser? = null
        profileOf(uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                user = PriraLiaUser(dataSnapshot?.value as HashMap<*, *>)
            }

            override fun onCancelled(error: DatabaseError?) {
            }
        })
        idle()
        // The listener runs during idle, so user is set by the time it is returned.
        return user!!
    }
}

/*
 * Wraps one user-profile map read from Firebase Realtime Database and exposes its fields through
 * typed accessors whose setters write to the database rather than to the map. Most getters read
 * only the map held at construction; email instead asks FirebaseAuth each time. Every setter
 * targets a child of userProfiles keyed by the uid of whoever was signed in when the object was
 * built, so a new value appears only in an object made from fresh data. The map is also the whole
 * Parcelable payload, and saved matches, chats and the unread count are rebuilt from it on each
 * access.
 */
package com.priralia.data

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

/**
 * Keys in the map are DatabaseKeys names; it must be a HashMap so writeToParcel can serialize it
 * as one value.
 */
class PriraLiaUser(userDetailsMap: HashMap<*, *>) : Parcelable {

    /**
     * The cast keeps the caller's map, not a copy, so the write at 501 is seen by anyone else
     * holding that map, and their changes are seen here.
     */
    private val userProfile: HashMap<String, Any?> = userDetailsMap as HashMap<String, Any?>

    /**
     * Not written to the parcel; after a round trip it comes back only if the map has an id entry.
     */
    var userUid: String? = null

    init {
        // Left null when the key is absent; a present value that is not a String throws
        // ClassCastException.
        if (userProfile.containsKey(DatabaseKeys.id)) {
            userUid = userProfile[DatabaseKeys.id] as String?
        }
    }

    /**
     * Runs after the init block, so this uid replaces any id taken from the map.
     */
    constructor(userDetailsMap: HashMap<String, Any?>, userUid: String) : this(userDetailsMap) {
        this.userUid = userUid
    }

    /**
     * Reads the single serializable value written by writeToParcel, so both must stay in step.
     */
    constructor(source: Parcel) : this(source.readSerializable() as HashMap<String, Any?>)

    override fun describeContents(): Int {
        // No file descriptors are placed in the parcel, hence 0.
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the map travels; a uid passed to the secondary constructor is lost unless the map
        // also holds it under id.
        dest.writeSerializable(userProfile)
    }

    fun getLastSignInTimeMs(): Any? {
        // Returns any non-null value of whatever type it is; an absent or null entry throws
        // TypeCastException instead.
        return userProfile[DatabaseKeys.lastSignInTimeMs] ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Any")
    }

    /**
     * Kept so the email property can ask for the current user on each call.
     */
    private val auth = FirebaseAuth.getInstance()
    /**
     * Read once at construction; a later sign-in or sign-out does not change the path every setter
     * writes to.
     */
    private val uid = auth.currentUser?.uid
    /**
     * An absent or null entry counts as false.
     */
    private val isAdmin = (userProfile[DatabaseKeys.isAdmin] as Boolean?) ?: false
    /**
     * Points at userProfiles/<signed-in uid>, not at userUid, so setters on an object built from
     * another user's map still write to the signed-in user's node.
     */
    private val userProfileRef = FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles).child(uid)

    fun setLastSignInTimeMs(newValue: Any?) {
        // Like the setters below, this writes only to the database; getters keep returning the
        // value from the map held at construction.
        userProfileRef.child(DatabaseKeys.lastSignInTimeMs).setValue(newValue)
    }

    var hasSubscription: Boolean? get() {
        // An absent or null entry gives false; a value of any other type than Boolean throws
        // ClassCastException.
        return if(userProfile[DatabaseKeys.hasSubscription] != null) userProfile[DatabaseKeys.hasSubscription] as Boolean else false
    }

    set(value) {
        userProfileRef.child(DatabaseKeys.hasSubscription).setValue(value)
    }

    var email: String? get() {
        // Comes from the auth account, not the profile map, and is null when nobody is signed in.
        return auth.currentUser?.email
    }

    set(value) {
        if(value != null) {
            // A null value, or no signed-in user, does nothing; the result of the update is not
            // awaited or checked.
            auth.currentUser?.updateEmail(value)
        }
    }

    var emailAddress: String? get() {
        // This is the address stored in the profile, separate from the auth address above; setting
        // one leaves the other unchanged.
        return userProfile[DatabaseKeys.emailAddress] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.emailAddress).setValue(value)
    }

    var firstName: String? get() {
        return userProfile[DatabaseKeys.firstName] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.firstName).setValue(value)
    }

    var lastName: String? get() {
        return userProfile[DatabaseKeys.lastName] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.lastName).setValue(value)
    }

    var nickName: String? get() {
        return userProfile[DatabaseKeys.nickName] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.nickName).setValue(value)
    }

    var mobileNumber: String? get() {
        return userProfile[DatabaseKeys.mobileNumber] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.mobileNumber).setValue(value)
    }

    var dateOfBirth: String? get() {
        return userProfile[DatabaseKeys.dateOfBirth] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.dateOfBirth).setValue(value)
    }

    var gender: String? get() {
        return userProfile[DatabaseKeys.gender] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.gender).setValue(value)
    }

    var location: String? get() {
        return userProfile[DatabaseKeys.location] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.location).setValue(value)
    }

    fun getCityLocation(): String {
        // Unlike the nullable getters, this throws when the key is absent or null.
        return userProfile[DatabaseKeys.cityLocation] as String
    }
    fun setCityLocation(value: String) {
        userProfileRef.child(DatabaseKeys.cityLocation).setValue(value)
    }

    fun getStateLocation(): String {
        return userProfile[DatabaseKeys.stateLocation] as String
    }
    fun setStateLocation(value: String) {
        userProfileRef.child(DatabaseKeys.stateLocation).setValue(value)
    }

    fun getCityLocationCoordinateLatitude(): String {
        // Coordinates are kept as strings, and reading throws if none is stored.
        return userProfile[DatabaseKeys.cityLocationCoordinateLatitude] as String
    }
    fun setCityLocationCoordinateLatitude(value: String) {
        userProfileRef.child(DatabaseKeys.cityLocationCoordinateLatitude).setValue(value)
    }

    fun getCityLocationCoordinateLongitude(): String {
        return userProfile[DatabaseKeys.cityLocationCoordinateLongitude] as String
    }
    fun setCityLocationCoordinateLongitude(value: String) {
        userProfileRef.child(DatabaseKeys.cityLocationCoordinateLongitude).setValue(value)
    }

    var education: String? get() {
        return userProfile[DatabaseKeys.education] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.education).setValue(value)
    }

    var profession: String? get() {
        return userProfile[DatabaseKeys.profession] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.profession).setValue(value)
    }

    var ethnicity: String? get() {
        return userProfile[DatabaseKeys.ethnicity] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.ethnicity).setValue(value)
    }

    var ancestralOriginCountry: String? get() {
        return userProfile[DatabaseKeys.ancestralOriginCountry] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.ancestralOriginCountry).setValue(value)
    }

    var language: String? get() {
        return userProfile[DatabaseKeys.language] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.language).setValue(value)
    }

    fun getLanguageCellSelectionPopulation(): List<String>? {
        // The element type is unchecked, so a list of non-strings fails only when an element is
        // used as a String.
        return userProfile[DatabaseKeys.languageCellSelectionPopulation] as List<String>?
    }
    fun setLanguageCellSelectionPopulation(value: List<String>?) {
        userProfileRef.child(DatabaseKeys.languageCellSelectionPopulation).setValue(value)
    }

    var religion: String? get() {
        return userProfile[DatabaseKeys.religion] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.religion).setValue(value)
    }

    var residency: String? get() {
        return userProfile[DatabaseKeys.residency] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.residency).setValue(value)
    }

    var relationship: String? get() {
        return userProfile[DatabaseKeys.relationship] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.relationship).setValue(value)
    }

    var cmHeight: Number? get() {
        return userProfile[DatabaseKeys.cmHeight] as Number?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.cmHeight).setValue(value)
    }

    var heightUnit: String? get() {
        return userProfile[DatabaseKeys.heightUnit] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.heightUnit).setValue(value)
    }

    var feetValue: Number? get() {
        return userProfile[DatabaseKeys.feetValue] as Number?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.feetValue).setValue(value)
    }

    var inchesValue: Number? get() {
        return userProfile[DatabaseKeys.inchesValue] as Number?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.inchesValue).setValue(value)
    }

    var weightLb: Number? get() {
        return userProfile[DatabaseKeys.weightLb] as Number?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.weightLb).setValue(value)
    }

    var weightUnit: String? get() {
        return userProfile[DatabaseKeys.weightUnit] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.weightUnit).setValue(value)
    }

    var body: String? get() {
        return userProfile[DatabaseKeys.body] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.body).setValue(value)
    }

    var maxYearsAboveAge: Long? get() {
        // Succeeds only if the stored number is a Long; another numeric type throws
        // ClassCastException.
        return userProfile[DatabaseKeys.maxYearsAboveAge] as Long?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.maxYearsAboveAge).setValue(value)
    }

    var minYearsBelowAge: Long? get() {
        return userProfile[DatabaseKeys.minYearsBelowAge] as Long?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.minYearsBelowAge).setValue(value)
    }

    var personalityDescriptions: List<String>? get() {
        return userProfile[DatabaseKeys.personalityDescriptions] as List<String>?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.personalityDescriptions).setValue(value)
    }

    var representsImageDescriptions: List<String>? get() {
        return userProfile[DatabaseKeys.representsImageDescriptions] as List<String>?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.representsImageDescriptions).setValue(value)
    }

    fun getPushNotificationsSwitchState(): Boolean? {
        return userProfile[DatabaseKeys.pushNotificationsSwitchState] as Boolean?
    }
    fun setPushNotificationsSwitchState(value: Boolean?) {
        userProfileRef.child(DatabaseKeys.pushNotificationsSwitchState).setValue(value)
    }

    var pushMessageNotificationSwitchValue: Boolean? get() {
        return userProfile[DatabaseKeys.pushMessageNotificationSwitchValue] as Boolean?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.pushMessageNotificationSwitchValue).setValue(value)
    }

    var pushThumbsUpNotificationSwitchValue: Boolean? get() {
        return userProfile[DatabaseKeys.pushThumbsUpNotificationSwitchValue] as Boolean?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.pushThumbsUpNotificationSwitchValue).setValue(value)
    }

    var pushProfileViewNotificationSwitchValue: Boolean? get() {
        return userProfile[DatabaseKeys.pushProfileViewNotificationSwitchValue] as Boolean?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.pushProfileViewNotificationSwitchValue).setValue(value)
    }

    var proudOf: String? get() {
        return userProfile[DatabaseKeys.proudOf] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.proudOf).setValue(value)
    }

    var cantLiveWithout: String? get() {
        return userProfile[DatabaseKeys.cantLiveWithout] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.cantLiveWithout).setValue(value)
    }

    var spendMyTime: String? get() {
        return userProfile[DatabaseKeys.spendMyTime] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.spendMyTime).setValue(value)
    }

    var inMyFreeTime: String? get() {
        return userProfile[DatabaseKeys.inMyFreeTime] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.inMyFreeTime).setValue(value)
    }

    var topQualities: String? get() {
        return userProfile[DatabaseKeys.topQualities] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.topQualities).setValue(value)
    }

    var aboutMe: String? get() {
        return userProfile[DatabaseKeys.aboutMe] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.aboutMe).setValue(value)
    }

    var profilePicturePrivateSwitchState: Boolean? get() {
        return userProfile[DatabaseKeys.profilePicturePrivateSwitchState] as Boolean?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.profilePicturePrivateSwitchState).setValue(value)
    }

    var photoGalleryPrivateSwitchState: Boolean? get() {
        return userProfile[DatabaseKeys.photoGalleryPrivateSwitchState] as Boolean?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.photoGalleryPrivateSwitchState).setValue(value)
    }

    var profilePictureImageUrl: String? get() {
        return userProfile[DatabaseKeys.profilePictureImageUrl] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.profilePictureImageUrl).setValue(value)
    }

    var photoGalleryImageOneUrl: String? get() {
        return userProfile[DatabaseKeys.photoGalleryImageOneUrl] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.photoGalleryImageOneUrl).setValue(value)
    }

    var photoGalleryImageTwoUrl: String? get() {
        return userProfile[DatabaseKeys.photoGalleryImageTwoUrl] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.photoGalleryImageTwoUrl).setValue(value)
    }

    var photoGalleryImageThreeUrl: String? get() {
        return userProfile[DatabaseKeys.photoGalleryImageThreeUrl] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.photoGalleryImageThreeUrl).setValue(value)
    }

    var photoGalleryImageFourUrl: String? get() {
        return userProfile[DatabaseKeys.photoGalleryImageFourUrl] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.photoGalleryImageFourUrl).setValue(value)
    }

    var selfieImageUrl: String? get() {
        return userProfile[DatabaseKeys.selfieImageUrl] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.selfieImageUrl).setValue(value)
    }

    var onBoardComplete: Boolean? get() {
        return userProfile[DatabaseKeys.onboardComplete] as Boolean?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.onboardComplete).setValue(value)
    }

    var userUniqueDeviceID: String? get() {
        return userProfile[DatabaseKeys.userUniqueDeviceID] as String?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.userUniqueDeviceID).setValue(value)
    }

    fun getBadgeCount(): Int? {
        return userProfile[DatabaseKeys.badgeCount] as Int?
    }
    fun setBadgeCount(value: Int?) {
        userProfileRef.child(DatabaseKeys.badgeCount).setValue(value)
    }

    var matchingValue: Double? get() {
        return userProfile[DatabaseKeys.matchingValue] as Double?
    }
    set(value) {
        userProfileRef.child(DatabaseKeys.matchingValue).setValue(value)
    }

    val savedMatches: List<String>? get() {
        // The node maps user ids to values; only the ids are used.
        val savedMatches = userProfile[DatabaseKeys.savedMatches] as Map<String, Any?>?
        return if (savedMatches != null && savedMatches.isNotEmpty()) {
            // Order follows the map's own iteration order, not the stored values.
            savedMatches.keys.toList()
        } else {
            // Absent and empty both give an empty list, so callers never receive null here.
            emptyList()
        }
    }

    // Users ordered by their stored value, highest first.
    fun getSavedByUsers(): List<String>? {
        // Each value is compared through toString, so a non-string value fails only in the cast,
        // not in the sort.
        val savedByUsers = userProfile[DatabaseKeys.savedByUsers] as Map<String, String>?
        return if (savedByUsers != null && savedByUsers.isNotEmpty()) {
            // Values are compared as strings. For millisecond timestamps like those written by
            // addUserToSavedMatches, this puts the most recent first, because all current
            // timestamps have 13 digits, e.g. "1700000000500" before "1700000000100". toMap keeps
            // this order.
            val sortedSavedByUsers = savedByUsers.toList().sortedByDescending { (_, value) -> value.toString() }.toMap()
            // Only the uids are returned; the values used for ordering are dropped.
            sortedSavedByUsers.keys.toList()

        } else {
            emptyList()
        }
    }

    // Only chats that contain at least one message.
    val chats: List<Chat>? get() {
        // Each entry's key becomes the chat's key and its value must be a map, or the cast throws
        // ClassCastException.
        val chatsSnapshot = userProfile[DatabaseKeys.chats] as Map<String, Any?>?
        return if (chatsSnapshot != null && chatsSnapshot.isNotEmpty()) {
            chatsSnapshot
                .map { Chat(it.key, it.value as Map<String, Any>) }
                .filter { it.messages.isNotEmpty() }
                .toMutableList()
        } else {
            // Never null, which the !! at 602 depends on.
            emptyList()
        }
    }

    //Payments

    var subscriptionType: String? get() {
        return userProfile[DatabaseKeys.subscriptionType] as String?
    }

    set(value) {
        userProfileRef.child(DatabaseKeys.subscriptionType).setValue(value)
    }

    var beginningTimeOfCountdown: Double? get() {
        // A whole number of seconds is read back as a Long.
        return (userProfile[DatabaseKeys.beginningTimeOfCountdown] as Number?)?.toDouble()
    }

    // Unlike the other setters, this one is seen by the getter at once, so the chat counts the
    // free messages of a new window within the same screen.
    set(value) {
        // The local write goes first so a getter called before the database round trip already
        // sees the new start.
        userProfile[DatabaseKeys.beginningTimeOfCountdown] = value
        userProfileRef.child(DatabaseKeys.beginningTimeOfCountdown).setValue(value)
    }

    var platform: String? get() {
        return userProfile[DatabaseKeys.platform] as String?
    }

    // Always stores this client's platform, whatever value is passed.
    set(value) {
        userProfileRef.child(DatabaseKeys.platform).setValue(ANDROID)
    }

    var subscriptionStartDate: Long? get() {
        // The stored number must be a Long; absent gives null.
        return userProfile[DatabaseKeys.subscriptionStartDate] as Long?
    }

    set(value) {
        userProfileRef.child(DatabaseKeys.subscriptionStartDate).setValue(value)
    }

    fun getCreatedTimeMs(): Long? {
        return userProfile[DatabaseKeys.createdTimeMs] as Long?
    }

    fun setCreatedTimeMs(value: Long?) {
        userProfileRef.child(DatabaseKeys.createdTimeMs).setValue(value)
    }

    var creationTime: String? get() {
        return userProfile[DatabaseKeys.creationTime] as String?
    }

    set(value) {
        userProfileRef.child(DatabaseKeys.creationTime).setValue(value)
    }

    fun isOnline(): Boolean? {
        return userProfile[DatabaseKeys.isOnline] as Boolean?
    }

    fun setOnline(value: Boolean?) {
        userProfileRef.child(DatabaseKeys.isOnline).setValue(value)
    }

    var paidExpiryDate: Long? get() {
        // The stored number must be a Long; absent gives null.
        return userProfile[DatabaseKeys.paidExpiryDate] as Long?
    }

    set(value) {
        userProfileRef.child(DatabaseKeys.paidExpiryDate).setValue(value)
    }

    /**
     * Only a Double entry yields an age, truncated toward zero, e.g. 29.9 becomes 29; any other
     * type, including a Long, gives null.
     */
    val age: Int? get() = (userProfile[DatabaseKeys.age] as? Double)?.toInt()

    /**
     * Any value that is not a Boolean reads as null rather than throwing.
     */
    var emailVerified: Boolean? get() = userProfile[DatabaseKeys.isEmailVerified] as? Boolean

    set(value) {
        userProfileRef.child(DatabaseKeys.isEmailVerified).setValue(value)
    }

    // Misc

    fun addUserToSavedMatches(uid : String) {
        // updateChildren merges, so existing entries stay. Saving the same uid again only
        // refreshes its timestamp. This writes the savedMatches node that getSavedMatches reads.
        userProfileRef.child(DatabaseKeys.savedMatches)
            .updateChildren(mapOf(uid to System.currentTimeMillis().toString()))
    }

    fun deleteUserFromSavedMatches(uid : String) {
        // Nothing is written when the profile map had no savedMatches node at construction.
        val savedMatches = userProfile[DatabaseKeys.savedMatches] as Map<String, Any?>?
        if (savedMatches != null) {
            savedMatches.toMutableMap().remove(uid)
            // Writing null to savedMatches/<uid> removes that one entry in the database and leaves
            // the other saved matches.
            userProfileRef.child(DatabaseKeys.savedMatches + "/" + uid).setValue(null)
        }
    }

    companion object {

        /**
         * The only value the platform setter ever stores.
         */
        private const val ANDROID = "Android"

        /**
         * JvmField exposes CREATOR as a static Java field, where Android looks for it when
         * unparceling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PriraLiaUser> = object : Parcelable.Creator<PriraLiaUser> {
            override fun createFromParcel(source: Parcel): PriraLiaUser {
                // Goes through the Parcel constructor, which reads back the map written by
                // writeToParcel.
                return PriraLiaUser(source)
            }

            override fun newArray(size: Int): Array<PriraLiaUser?> {
                return arrayOfNulls(size)
            }
        }
    }

    val userRef: DatabaseReference get() {
        // The same reference all setters use, so its path is fixed to the uid of whoever was
        // signed in at construction.
        return userProfileRef
    }


    val numberOfUnreadMessages: Number get() {
        // Sums as Int; for unread counts of 2, null and 3 in three chats the result is 5.
        var numberOfUnreadMessages = 0
        chats!!.forEach {
            // A null count adds nothing, and each count is truncated to Int before adding.
            if (it.unreadMessageCount != null) numberOfUnreadMessages += it.unreadMessageCount.toInt()
        }
        return numberOfUnreadMessages
    }


}

package com.priralia.data

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

/**
 * Wraps one profile snapshot. Getters read only the map given here, while setters write straight
 * to the database, so a setter's value is not seen by this instance's getters until a new instance
 * is built from fresh data.
 */
class PriraLiaUser(userDetailsMap: HashMap<String, Any?>) : Parcelable {

    /**
     * This holds the caller's own HashMap, not a copy, so later changes the caller makes to that
     * map show up in every getter.
     */
    private val userProfile: HashMap<String, Any?> = userDetailsMap

    var userUid: String? = null

    /**
     * This runs before the properties declared further down are initialised. It may only use
     * userProfile, which is declared above it.
     */
    init {
        if (userProfile.containsKey(DatabaseKeys.id)) {
            // This throws ClassCastException if the stored id is not a String. userUid stays null
            // when the key is absent.
            userUid = userProfile[DatabaseKeys.id] as String?
        }
    }

    constructor(userDetailsMap: HashMap<String, Any?>, userUid: String) : this(userDetailsMap) {
        // This runs after the primary constructor and every initialiser, so it overrides any id
        // taken from the map. It is not parcelled: after a Parcel round trip, userUid again comes
        // only from the map.
        this.userUid = userUid
    }

    /**
     * Reverses writeToParcel. Only the profile map is restored.
     */
    constructor(source: Parcel) : this(source.readSerializable() as HashMap<String, Any?>)

    override fun describeContents(): Int {
        // The parcel carries no file descriptors, so no content flags are set.
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Every value in the map, including nested maps and lists, must be Serializable, or
        // writing the parcel throws.
        dest.writeSerializable(userProfile)
    }

    fun getLastSignInTimeMs(): Any? {
        // This throws TypeCastException when the key is missing or holds null. Callers must handle
        // the exception rather than check for null.
        return userProfile[DatabaseKeys.lastSignInTimeMs] ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Any")
    }

    private val auth = FirebaseAuth.getInstance()
    /**
     * Read once when the object is built. It is null if nobody is signed in at that moment.
     */
    private val uid = auth.currentUser?.uid
    /**
     * A missing or null flag counts as not an admin.
     */
    private val isAdmin = (userProfile[DatabaseKeys.isAdmin] as Boolean?) ?: false
    /**
     * This is keyed by the signed-in account's uid, not by userUid. Every setter below writes
     * under that account, whichever profile this object was built from.
     */
    private val userProfileRef = FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles).child(uid)

    fun setLastSignInTimeMs(newValue: Any?) {
        userProfileRef.child(DatabaseKeys.lastSignInTimeMs).setValue(newValue)
    }

    fun getHasSubscription(): Boolean? {
        // A missing key gives false. A stored value that is not a Boolean throws
        // ClassCastException.
        return if(userProfile[DatabaseKeys.hasSubscription] != null) userProfile[DatabaseKeys.hasSubscription] as Boolean else false
    }

    fun setHasSubscription(value: Boolean?) {
        userProfileRef.child(DatabaseKeys.hasSubscription).setValue(value)
    }

    fun getEmail(): String? {
        // This is the sign-in address from the auth account, not the profile field returned by
        // getEmailAddress.
        return auth.currentUser?.email
    }

    fun setEmail(value: String?) {
        // A null value or no signed-in user leaves the address unchanged. The update runs in the
        // background and its result is not checked here.
        if(value != null) {
            auth.currentUser?.updateEmail(value)
        }
    }

    fun getEmailAddress(): String? {
        return userProfile[DatabaseKeys.emailAddress] as String?
    }
    fun setEmailAddress(value: String?) {
        userProfileRef.child(DatabaseKeys.emailAddress).setValue(value)
    }

    fun getFirstName(): String? {
        return userProfile[DatabaseKeys.firstName] as String?
    }
    fun setFirstName(value: String?) {
        userProfileRef.child(DatabaseKeys.firstName).setValue(value)
    }

    fun getLastName(): String? {
        return userProfile[DatabaseKeys.lastName] as String?
    }
    fun setLastName(value: String?) {
        userProfileRef.child(DatabaseKeys.lastName).setValue(value)
    }

    fun getNickName(): String? {
        return userProfile[DatabaseKeys.nickName] as String?
    }
    fun setNickName(value: String?) {
        userProfileRef.child(DatabaseKeys.nickName).setValue(value)
    }

    fun getMobileNumber(): String? {
        return userProfile[DatabaseKeys.mobileNumber] as String?
    }
    fun setMobileNumber(value: String?) {
        userProfileRef.child(DatabaseKeys.mobileNumber).setValue(value)
    }

    fun getDateOfBirth(): String? {
        return userProfile[DatabaseKeys.dateOfBirth] as String?
    }
    fun setDateOfBirth(value: String?) {
        userProfileRef.child(DatabaseKeys.dateOfBirth).setValue(value)
    }

    fun getGender(): String? {
        return userProfile[DatabaseKeys.gender] as String?
    }
    fun setGender(value: String?) {
        userProfileRef.child(DatabaseKeys.gender).setValue(value)
    }

    fun getLocation(): String? {
        return userProfile[DatabaseKeys.location] as String?
    }
    fun setLocation(value: String?) {
        userProfileRef.child(DatabaseKeys.location).setValue(value)
    }

    fun getCityLocation(): String {
        // This throws if the key is missing or null, unlike the nullable getters around it. The
        // same applies to the state and coordinate getters below.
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

    fun getEducation(): String? {
        return userProfile[DatabaseKeys.education] as String?
    }
    fun setEducation(value: String?) {
        userProfileRef.child(DatabaseKeys.education).setValue(value)
    }

    fun getProfession(): String? {
        return userProfile[DatabaseKeys.profession] as String?
    }
    fun setProfession(value: String?) {
        userProfileRef.child(DatabaseKeys.profession).setValue(value)
    }

    fun getEthnicity(): String? {
        return userProfile[DatabaseKeys.ethnicity] as String?
    }
    fun setEthnicity(value: String?) {
        userProfileRef.child(DatabaseKeys.ethnicity).setValue(value)
    }

    fun getAncestralOriginCountry(): String? {
        return userProfile[DatabaseKeys.ancestralOriginCountry] as String?
    }
    fun setAncestralOriginCountry(value: String?) {
        userProfileRef.child(DatabaseKeys.ancestralOriginCountry).setValue(value)
    }

    fun getLanguage(): String? {
        return userProfile[DatabaseKeys.language] as String?
    }
    fun setLanguage(value: String?) {
        userProfileRef.child(DatabaseKeys.language).setValue(value)
    }

    fun getLanguageCellSelectionPopulation(): List<String>? {
        return userProfile[DatabaseKeys.languageCellSelectionPopulation] as List<String>?
    }
    fun setLanguageCellSelectionPopulation(value: List<String>?) {
        userProfileRef.child(DatabaseKeys.languageCellSelectionPopulation).setValue(value)
    }

    fun getReligion(): String? {
        return userProfile[DatabaseKeys.religion] as String?
    }
    fun setReligion(value: String?) {
        userProfileRef.child(DatabaseKeys.religion).setValue(value)
    }

    fun getResidency(): String? {
        return userProfile[DatabaseKeys.residency] as String?
    }
    fun setResidency(value: String?) {
        userProfileRef.child(DatabaseKeys.residency).setValue(value)
    }

    fun getRelationship(): String? {
        return userProfile[DatabaseKeys.relationship] as String?
    }
    fun setRelationship(value: String?) {
        userProfileRef.child(DatabaseKeys.relationship).setValue(value)
    }

    fun getCmHeight(): Number? {
        return userProfile[DatabaseKeys.cmHeight] as Number?
    }
    fun setCmHeight(value: Number?) {
        userProfileRef.child(DatabaseKeys.cmHeight).setValue(value)
    }

    fun getHeightUnit(): String? {
        return userProfile[DatabaseKeys.heightUnit] as String?
    }
    fun setHeightUnit(value: String?) {
        userProfileRef.child(DatabaseKeys.heightUnit).setValue(value)
    }

    fun getFeetValue(): Number? {
        return userProfile[DatabaseKeys.feetValue] as Number?
    }
    fun setFeetValue(value: Number?) {
        userProfileRef.child(DatabaseKeys.feetValue).setValue(value)
    }

    fun getInchesValue(): Number? {
        return userProfile[DatabaseKeys.inchesValue] as Number?
    }
    fun setInchesValue(value: Number?) {
        userProfileRef.child(DatabaseKeys.inchesValue).setValue(value)
    }

    fun getWeightLb(): Number? {
        return userProfile[DatabaseKeys.weightLb] as Number?
    }
    fun setWeightLb(value: Number?) {
        userProfileRef.child(DatabaseKeys.weightLb).setValue(value)
    }

    fun getWeightUnit(): String? {
        return userProfile[DatabaseKeys.weightUnit] as String?
    }
    fun setWeightUnit(value: String?) {
        userProfileRef.child(DatabaseKeys.weightUnit).setValue(value)
    }

    fun getBody(): String? {
        return userProfile[DatabaseKeys.body] as String?
    }
    fun setBody(value: String?) {
        userProfileRef.child(DatabaseKeys.body).setValue(value)
    }

    fun getMaxYearsAboveAge(): Long? {
        return userProfile[DatabaseKeys.maxYearsAboveAge] as Long?
    }
    fun setMaxYearsAboveAge(value: Long?) {
        userProfileRef.child(DatabaseKeys.maxYearsAboveAge).setValue(value)
    }

    fun getMinYearsBelowAge(): Long? {
        return userProfile[DatabaseKeys.minYearsBelowAge] as Long?
    }
    fun setMinYearsBelowAge(value: Long?) {
        userProfileRef.child(DatabaseKeys.minYearsBelowAge).setValue(value)
    }

    fun getPersonalityDescriptions(): List<String>? {
        return userProfile[DatabaseKeys.personalityDescriptions] as List<String>?
    }
    fun setPersonalityDescriptions(value: List<String>?) {
        userProfileRef.child(DatabaseKeys.personalityDescriptions).setValue(value)
    }

    fun getRepresentsImageDescriptions(): List<String>? {
        return userProfile[DatabaseKeys.representsImageDescriptions] as List<String>?
    }
    fun setRepresentsImageDescriptions(value: List<String>?) {
        userProfileRef.child(DatabaseKeys.representsImageDescriptions).setValue(value)
    }

    fun getPushNotificationsSwitchState(): Boolean? {
        return userProfile[DatabaseKeys.pushNotificationsSwitchState] as Boolean?
    }
    fun setPushNotificationsSwitchState(value: Boolean?) {
        userProfileRef.child(DatabaseKeys.pushNotificationsSwitchState).setValue(value)
    }

    fun getPushMessageNotificationSwitchValue(): Boolean? {
        return userProfile[DatabaseKeys.pushMessageNotificationSwitchValue] as Boolean?
    }
    fun setPushMessageNotificationSwitchValue(value: Boolean?) {
        userProfileRef.child(DatabaseKeys.pushMessageNotificationSwitchValue).setValue(value)
    }

    fun getPushThumbsUpNotificationSwitchValue(): Boolean? {
        return userProfile[DatabaseKeys.pushThumbsUpNotificationSwitchValue] as Boolean?
    }
    fun setPushThumbsUpNotificationSwitchValue(value: Boolean?) {
        userProfileRef.child(DatabaseKeys.pushThumbsUpNotificationSwitchValue).setValue(value)
    }

    fun getPushProfileViewNotificationSwitchValue(): Boolean? {
        return userProfile[DatabaseKeys.pushProfileViewNotificationSwitchValue] as Boolean?
    }
    fun setPushProfileViewNotificationSwitchValue(value: Boolean?) {
        userProfileRef.child(DatabaseKeys.pushProfileViewNotificationSwitchValue).setValue(value)
    }

    fun getProudOf(): String? {
        return userProfile[DatabaseKeys.proudOf] as String?
    }
    fun setProudOf(value: String?) {
        userProfileRef.child(DatabaseKeys.proudOf).setValue(value)
    }

    fun getCantLiveWithout(): String? {
        return userProfile[DatabaseKeys.cantLiveWithout] as String?
    }
    fun setCantLiveWithout(value: String?) {
        userProfileRef.child(DatabaseKeys.cantLiveWithout).setValue(value)
    }

    fun getSpendMyTime(): String? {
        return userProfile[DatabaseKeys.spendMyTime] as String?
    }
    fun setSpendMyTime(value: String?) {
        userProfileRef.child(DatabaseKeys.spendMyTime).setValue(value)
    }

    fun getInMyFreeTime(): String? {
        return userProfile[DatabaseKeys.inMyFreeTime] as String?
    }
    fun setInMyFreeTime(value: String?) {
        userProfileRef.child(DatabaseKeys.inMyFreeTime).setValue(value)
    }

    fun getTopQualities(): String? {
        return userProfile[DatabaseKeys.topQualities] as String?
    }
    fun setTopQualities(value: String?) {
        userProfileRef.child(DatabaseKeys.topQualities).setValue(value)
    }

    fun getAboutMe(): String? {
        return userProfile[DatabaseKeys.aboutMe] as String?
    }
    fun setAboutMe(value: String?) {
        userProfileRef.child(DatabaseKeys.aboutMe).setValue(value)
    }

    fun getProfilePicturePrivateSwitchState(): Boolean? {
        return userProfile[DatabaseKeys.profilePicturePrivateSwitchState] as Boolean?
    }
    fun setProfilePicturePrivateSwitchState(value: Boolean?) {
        userProfileRef.child(DatabaseKeys.profilePicturePrivateSwitchState).setValue(value)
    }

    fun getPhotoGalleryPrivateSwitchState(): Boolean? {
        return userProfile[DatabaseKeys.photoGalleryPrivateSwitchState] as Boolean?
    }
    fun setPhotoGalleryPrivateSwitchState(value: Boolean?) {
        userProfileRef.child(DatabaseKeys.photoGalleryPrivateSwitchState).setValue(value)
    }

    fun getProfilePictureImageUrl(): String? {
        return userProfile[DatabaseKeys.profilePictureImageUrl] as String?
    }
    fun setProfilePictureImageUrl(value: String?) {
        userProfileRef.child(DatabaseKeys.profilePictureImageUrl).setValue(value)
    }

    fun getPhotoGalleryImageOneUrl(): String? {
        return userProfile[DatabaseKeys.photoGalleryImageOneUrl] as String?
    }
    fun setPhotoGalleryImageOneUrl(value: String?) {
        userProfileRef.child(DatabaseKeys.photoGalleryImageOneUrl).setValue(value)
    }

    fun getPhotoGalleryImageTwoUrl(): String? {
        return userProfile[DatabaseKeys.photoGalleryImageTwoUrl] as String?
    }
    fun setPhotoGalleryImageTwoUrl(value: String?) {
        userProfileRef.child(DatabaseKeys.photoGalleryImageTwoUrl).setValue(value)
    }

    fun getPhotoGalleryImageThreeUrl(): String? {
        return userProfile[DatabaseKeys.photoGalleryImageThreeUrl] as String?
    }
    fun setPhotoGalleryImageThreeUrl(value: String?) {
        userProfileRef.child(DatabaseKeys.photoGalleryImageThreeUrl).setValue(value)
    }

    fun getPhotoGalleryImageFourUrl(): String? {
        return userProfile[DatabaseKeys.photoGalleryImageFourUrl] as String?
    }
    fun setPhotoGalleryImageFourUrl(value: String?) {
        userProfileRef.child(DatabaseKeys.photoGalleryImageFourUrl).setValue(value)
    }

    fun getSelfieImageUrl(): String? {
        return userProfile[DatabaseKeys.selfieImageUrl] as String?
    }
    fun setSelfieImageUrl(value: String?) {
        userProfileRef.child(DatabaseKeys.selfieImageUrl).setValue(value)
    }

    fun getOnBoardComplete(): Boolean? {
        return userProfile[DatabaseKeys.onboardComplete] as Boolean?
    }
    fun setOnBoardComplete(value: Boolean?) {
        userProfileRef.child(DatabaseKeys.onboardComplete).setValue(value)
    }

    fun getUserUniqueDeviceID(): String? {
        return userProfile[DatabaseKeys.userUniqueDeviceID] as String?
    }
    fun setUserUniqueDeviceID(value: String?) {
        userProfileRef.child(DatabaseKeys.userUniqueDeviceID).setValue(value)
    }

    fun getBadgeCount(): Int? {
        return userProfile[DatabaseKeys.badgeCount] as Int?
    }
    fun setBadgeCount(value: Int?) {
        userProfileRef.child(DatabaseKeys.badgeCount).setValue(value)
    }

    fun getMatchingValue(): Double? {
        return userProfile[DatabaseKeys.matchingValue] as Double?
    }
    fun setMatchingValue(value: Double?) {
        userProfileRef.child(DatabaseKeys.matchingValue).setValue(value)
    }

    fun getSavedMatches(): List<String>? {
        // The saved uids are the child keys; their values are ignored. This never returns null,
        // and a missing or empty node gives an empty list.
        val savedMatches = userProfile[DatabaseKeys.savedMatches] as Map<String, Any?>?
        return if (savedMatches != null && savedMatches.isNotEmpty()) {
            savedMatches.keys.toList()
        } else {
            emptyList()
        }
    }

    // Users ordered by their stored value, highest first.
    fun getSavedByUsers(): List<String>? {
        val savedMatches = userProfile[DatabaseKeys.savedByUsers] as Map<String, String>?
        return if (savedMatches != null && savedMatches.isNotEmpty()) {
            // Values are compared as strings. For the millisecond timestamps written by
            // addUserToSavedMatches, this puts the most recent first, because all current
            // timestamps have 13 digits, e.g. "1700000000500" before "1700000000100". toMap keeps
            // this order.
            val sortedSavedByUsers = savedMatches.toList().sortedByDescending { (_, value) -> value.toString() }.toMap()
            sortedSavedByUsers.keys.toList()

        } else {
            emptyList()
        }
    }

    // Only chats that contain at least one message.
    fun getChats(): List<Chat>? {
        val chatsSnapshot = userProfile[DatabaseKeys.chats] as Map<String, Any?>?
        return if (chatsSnapshot != null && chatsSnapshot.isNotEmpty()) {
            chatsSnapshot
                .map { Chat(it.key, it.value as Map<String, Any>) }
                .filter { it.messages!!.isNotEmpty() }
                .toMutableList()
        } else {
            // This never returns null, even though the return type allows it.
            emptyList()
        }
    }

    //Payments

    fun getSubscriptionType(): String? {
        return userProfile[DatabaseKeys.subscriptionType] as String?
    }

    fun setSubscriptionType(value: String?) {
        userProfileRef.child(DatabaseKeys.subscriptionType).setValue(value)
    }

    fun getBeginningTimeOfCountdown(): Double? {
        return userProfile[DatabaseKeys.beginningTimeOfCountdown] as Double?
    }

    fun setBeginningTimeOfCountdown(value: Double?) {
        userProfileRef.child(DatabaseKeys.beginningTimeOfCountdown).setValue(value)
    }

    fun getPlatform(): String? {
        return userProfile[DatabaseKeys.platform] as String?
    }

    // Always stores this client's platform, whatever value is passed.
    fun setPlatform(value: String?) {
        userProfileRef.child(DatabaseKeys.platform).setValue(ANDROID)
    }

    fun getSubscriptionStartDate(): Long? {
        return userProfile[DatabaseKeys.subscriptionStartDate] as Long?
    }

    fun setSubscriptionStartDate(value: Long?) {
        userProfileRef.child(DatabaseKeys.subscriptionStartDate).setValue(value)
    }

    fun getCreatedTimeMs(): Long? {
        return userProfile[DatabaseKeys.createdTimeMs] as Long?
    }

    fun setCreatedTimeMs(value: Long?) {
        userProfileRef.child(DatabaseKeys.createdTimeMs).setValue(value)
    }

    fun getCreationTime(): String? {
        return userProfile[DatabaseKeys.creationTime] as String?
    }

    fun setCreationTime(value: String?) {
        userProfileRef.child(DatabaseKeys.creationTime).setValue(value)
    }

    fun isOnline(): Boolean? {
        return userProfile[DatabaseKeys.isOnline] as Boolean?
    }

    fun setOnline(value: Boolean?) {
        userProfileRef.child(DatabaseKeys.isOnline).setValue(value)
    }

    fun getPaidExpiryDate(): Long? {
        return userProfile[DatabaseKeys.paidExpiryDate] as Long?
    }

    fun setPaidExpiryDate(value: Long?) {
        userProfileRef.child(DatabaseKeys.paidExpiryDate).setValue(value)
    }

    /**
     * Only a Double is read. Any other stored type gives null instead of throwing. The fraction is
     * dropped, e.g. 29.9 becomes 29.
     */
    fun getAge(): Int? = (userProfile[DatabaseKeys.age] as? Double)?.toInt()

    /**
     * A missing key or a non-Boolean value gives null.
     */
    fun isEmailVerified(): Boolean? = userProfile[DatabaseKeys.isEmailVerified] as? Boolean

    fun setEmailVerified(value : Boolean?) {
        userProfileRef.child(DatabaseKeys.isEmailVerified).setValue(value)
    }

    // Misc

    fun addUserToSavedMatches(uid : String) {
        // updateChildren merges, so existing entries stay. Saving the same uid again only
        // refreshes its timestamp. This writes the savedByUsers node, not savedMatches.
        userProfileRef.child(DatabaseKeys.savedByUsers)
            .updateChildren(mapOf(uid to System.currentTimeMillis().toString()))
    }

    fun deleteUserFromSavedMatches(uid : String) {
        val savedMatches = userProfile[DatabaseKeys.savedMatches] as Map<String, Any?>?
        if (savedMatches != null) {
            // This removes the uid from a throwaway copy, so userProfile still lists the uid until
            // the profile is reloaded.
            savedMatches.toMutableMap().remove(uid)
            // Writing null deletes that child in the database.
            userProfileRef.child(DatabaseKeys.savedMatches + "/" + uid).setValue(null)
        }
    }

    companion object {

        private const val ANDROID = "Android"

        @JvmField
        val CREATOR: Parcelable.Creator<PriraLiaUser> = object : Parcelable.Creator<PriraLiaUser> {
            override fun createFromParcel(source: Parcel): PriraLiaUser {
                return PriraLiaUser(source)
            }

            override fun newArray(size: Int): Array<PriraLiaUser?> {
                return arrayOfNulls(size)
            }
        }
    }

    fun getUserRef(): DatabaseReference {
        // This is the signed-in account's profile node, as built above, not necessarily the node
        // for userUid.
        return userProfileRef
    }


    fun getNumberOfUnreadMessages(): Number {
        var numberOfUnreadMessages = 0
        // getChats always returns a list, and chats with no messages are already filtered out.
        getChats()!!.forEach {
            // Chats with a null unread count add nothing. Each count is cut to an Int before
            // summing.
            if (it.unreadMessageCount != null) numberOfUnreadMessages += it.unreadMessageCount!!.toInt()
        }
        return numberOfUnreadMessages
    }


}

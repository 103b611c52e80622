/*
 * Gathers string keys as properties of a companion object, so callers read them as
 * DatabaseKeys.name without creating an instance. Each value is a plain string used as a field
 * name, a grouping name or, for the entries ending in .png, a file name. The properties are
 * declared val rather than const val, so they cannot appear where a compile-time constant is
 * required, such as annotation arguments. Changing any string changes the key that callers look
 * up, while renaming only the property leaves stored data untouched.
 */
package com.priralia.data

/**
 * The class has no members or state of its own; every key lives in the companion object below.
 */
class DatabaseKeys {
    companion object {
        /**
         * Most property names equal their string values, so a search for the name usually finds
         * both the constant and any stored key.
         */
        val userProfiles = "userProfiles"
        val administrators = "administrators"
        val isAdmin = "isAdmin"
        val hasSubscription = "hasSubscription"
        val beginningTimeOfCountdown = "beginningTimeOfCountdown"
        val fullName = "fullName"
        val firstName = "firstName"
        val lastName = "lastName"
        val nickName = "nickName"
        val emailAddress = "emailAddress"
        val mobileNumber = "mobileNumber"
        val dateOfBirth = "dateOfBirth"
        val gender = "gender"
        val location = "location"
        val cityLocation = "cityLocation"
        val stateLocation = "stateLocation"
        val countryLocation = "countryLocation"
        val cityLocationCoordinateLatitude = "cityLocationCoordinateLatitude"
        val cityLocationCoordinateLongitude = "cityLocationCoordinateLongitude"
        val lastSignInTimeMs = "lastSignInTimeMs"
        val education = "education"
        val profession = "profession"
        val ancestralOriginCountry = "ancestralOriginCountry"
        val ethnicity = "ethnicity"
        val language = "language"
        val religion = "religion"
        val residency = "residency"
        val relationship = "relationship"
        val cmHeight = "cmHeight"
        val heightUnit = "heightUnit"
        val feetValue = "feetValue"
        val inchesValue = "inchesValue"
        val weightLb = "weightLb"
        val weightUnit = "weightUnit"
        val body = "body"
        val maxYearsAboveAge = "maxYearsAboveAge"
        val minYearsBelowAge = "minYearsBelowAge"
        val languageCellSelectionPopulation = "languageCellSelectionPopulation"
        val personalityDescriptions = "personalityDescriptions"
        val representsImageDescriptions = "representsImageDescriptions"
        val proudOf = "proudOf"
        val cantLiveWithout = "cantLiveWithout"
        val spendMyTime = "spendMyTime"
        val inMyFreeTime = "inMyFreeTime"
        val topQualities = "topQualities"
        val pushNotificationsSwitchState = "pushNotificationsSwitchState"
        /**
         * The string spells Notifications in the plural while the property name does not, so code
         * that retypes the key from the property name will not match this value.
         */
        val pushMessageNotificationSwitchValue = "pushMessageNotificationsSwitchValue"
        val pushThumbsUpNotificationSwitchValue = "pushThumbsUpNotificationSwitchValue"
        val pushProfileViewNotificationSwitchValue = "pushProfileViewNotificationSwitchValue"
        val aboutMe = "aboutMe"
        val profilePicturePrivateSwitchState = "profilePicturePrivateSwitchState"
        val photoGalleryPrivateSwitchState = "photoGalleryPrivateSwitchState"
        /**
         * Each ImageUrl key names a field, whereas the Path keys further down hold .png file
         * names; the two sets are not interchangeable.
         */
        val profilePictureImageUrl = "profilePictureImageUrl"
        val photoGalleryImageOneUrl = "photoGalleryImageOneUrl"
        val photoGalleryImageTwoUrl = "photoGalleryImageTwoUrl"
        val photoGalleryImageThreeUrl = "photoGalleryImageThreeUrl"
        val photoGalleryImageFourUrl = "photoGalleryImageFourUrl"
        val selfieImageUrl = "selfieImageUrl"
        val onboardComplete = "onboardComplete"
        val badgeCount = "badgeCount"
        val savedMatches = "savedMatches"
        val savedByUsers = "savedByUsers"
        val chats = "chats"
        val matchingValue = "matchingValue"
        /**
         * From here through the four gallery entries the values are file names with a .png
         * extension, not field names.
         */
        val selfieImagePath = "selfieImage.png"
        val profilePicturePath = "profilePicture.png"
        val photoGalleryImageOnePath = "photoGalleryImageOne.png"
        val photoGalleryImageTwoPath = "photoGalleryImageTwo.png"
        /**
         * This value and the next keep Path inside the file name, unlike the One and Two entries,
         * so building these names from a pattern would not reproduce them.
         */
        val photoGalleryImageThreePath = "photoGalleryImageThreePath.png"
        val photoGalleryImageFourPath = "photoGalleryImageFourPath.png"
        val userUniqueDeviceID = "userUniqueDeviceID"
        val firServerKey = "YOUR_FCM_SERVER_KEY"

        /**
         * A second group of keys follows, named for messages, unread and free counts, sender and
         * receiver, and subscription details.
         */
        val messages = "messages"
        val user1Uid = "user1Uid"
        val user2Uid = "user2Uid"
        val unreadMessageCount = "unreadMessageCount"
        val freeMessageCount = "freeMessageCount"
        val text = "text"
        val senderUid = "senderUid"
        val receiverUid = "receiverUid"
        val timeIntervalSince1970 = "timeIntervalSince1970"
        val id = "id"
        val subscriptionType = "subscriptionType"
        val currencyCodePriceOne = "currencyCodePriceOne"
        val currencyCodePriceTwo = "currencyCodePriceTwo"
        val priceOneValue = "priceOneValue"
        val priceTwoValue = "priceTwoValue"
        val platform = "platform"
        val subscriptionStartDate = "subscriptionStartDate"
        val createdTimeMs = "createdTimeMs"
        val isOnline = "isOnline"
        val paidExpiryDate = "paidExpiryDate"

        val creationTime = "creationTime"
        /**
         * The property name differs from its value helpSupport, so searching for the value will
         * not find this property's name.
         */
        val help_and_support = "helpSupport"
        val dateTime = "dateTime"
        val email = "email"
        val isClosed = "isClosed"
        val help = "help"
        val subject = "subject"
        val ticketReferenceID = "ticketReferenceID"
        /**
         * Some keys share a value across groups, so one string can name fields in more than one
         * place.
         */
        val uid = "uid"
        val reportedUsers = "reportedUsers"
        val reportedBy = "reportedBy"
        val reason = "reason"
        val feedback = "feedback"
        val hear = "hear"
        val like = "like"
        val other = "other"
        val recommend = "recommend"

        val age = "age"
        val isEmailVerified = "isEmailVerified"
    }
}

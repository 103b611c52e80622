/*
 * Shows another member's profile from a PriraLiaUser passed in the launching Intent, and lets the
 * viewer chat with, like, save or hide that member. onCreate binds every view, wires the action
 * buttons and reads the USER and USER_ID extras. It then fills the header, photos and details
 * through setUserFields, prepares the floating-button animations and starts a single-value
 * Firebase read of the member's profile node through UserDataListener. Every rendering helper
 * reads the shared visibleUser field and writes into view fields that onCreate must already have
 * bound. Privacy switches on the user decide whether the profile picture and gallery load or fall
 * back to placeholder drawables.
 */
package com.priralia.ui.homescreen.user_profile

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.priralia.BaseActivity
import com.priralia.InitUserInterface
import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.networking.firebase.PushNotificationSender
import com.priralia.ui.chat.ChatActivity
import com.priralia.ui.dialogs.DialogBuilder
import com.priralia.ui.dialogs.ProfileImageDialog
import com.priralia.ui.dialogs.ReportUserDialog
import com.priralia.ui.homescreen.FragmentHomeScreen
import com.priralia.util.ScreenDensityUtil
import com.flurry.android.FlurryAgent
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId

import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Activity screen for one member's profile; it also implements InitUserInterface and registers
 * itself through setUserInterface in onCreate.
 */
class UserProfileActivity : BaseActivity(), InitUserInterface {

    private var userImage : ImageView? = null
    private var userName : TextView? = null
    /**
     * The member being shown. It is read from the Intent in onCreate and read again by every
     * renderer and click handler, which check it for null or force-unwrap it.
     */
    var visibleUser: PriraLiaUser? = null
    /**
     * Profile key of the shown member. It is taken from the USER_ID extra, or becomes an empty
     * string if that extra holds null. The chat, save, hide, report and Firebase-read paths all
     * use it.
     */
    private var userId: String? = null
    private var userLocation: TextView? = null
    private var userProfession: TextView? = null
    private var userAge: TextView? = null
    /**
     * Tapping this text opens the report dialog, but only once visibleUser is set.
     */
    private var reportUser: TextView? = null

    private var ethnicity: TextView? = null
    private var religious: TextView? = null
    private var residency: TextView? = null
    private var relationship: TextView? = null
    private var height: TextView? = null
    private var weight: TextView? = null
    private var body: TextView? = null
    private var languages: TextView? = null

    /**
     * Container that showRepresetnsMeInfo fills with generated icon squares.
     */
    private var llrepresents: LinearLayout? = null
    private var llProfilePhoto1: LinearLayout? = null
    private var llProfilePhoto2: LinearLayout? = null
    private var llProfilePhoto3: LinearLayout? = null
    private var llProfilePhoto4: LinearLayout? = null

    /**
     * The four action buttons and the menu toggle; btnShowMenu flips them between shown and hidden
     * (see initAnimationsForButtons).
     */
    private var btnChat: ImageView? = null
    private var btnLike: ImageView? = null
    private var btnSave: ImageView? = null
    private var btnShowMenu: ImageView? = null
    private var btnDelete: ImageView? = null


    /**
     * Wrappers that displayPersonalUserData sets to GONE when the matching optional field is
     * missing.
     */
    private var ageLayout: LinearLayout? = null
    private var locationLayout: LinearLayout? = null
    private var professionLayout: LinearLayout? = null

    /**
     * Birth-date formats, tried in this order by displayPersonalUserData. The first pattern
     * expects a literal 'Z' character, not a zone offset.
     */
    private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US)
    private val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
    private val iosDateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.US)

    /**
     * Gallery thumbnails. They are sized by showPhotosInfo, loaded by loadPhotos and opened full
     * size on tap through showGalleryPicture.
     */
    private var profileLogo1: ImageView? = null
    private var profileLogo2: ImageView? = null
    private var profileLogo3: ImageView? = null
    private var profileLogo4: ImageView? = null

    /**
     * Six buttons that show the first six personality descriptions, or DESCRIPTION when the list
     * is null.
     */
    private var personal1: Button? = null
    private var personal2: Button? = null
    private var personal3: Button? = null
    private var personal4: Button? = null
    private var personal5: Button? = null
    private var personal6: Button? = null

    /**
     * Free-text answers; displayAdditionalInfo overwrites them only with real content.
     */
    private var proudOf: TextView? = null
    private var things: TextView? = null
    private var spend: TextView? = null
    private var top5: TextView? = null
    private var freeTime: TextView? = null

    /**
     * Supplies screenDensity, which scales the requested size of the main profile picture.
     */
    private var screenUtils: ScreenDensityUtil? = null
    var handler = Handler()

    /**
     * BaseActivity implementation
     */
    override fun getLayout(): Int = R.layout.activity_user_profile_view


    /**
     * Keeps the logged-in user's stored device id equal to the current Firebase Instance ID token.
     * The stored id is replaced when it is null or differs, and left as is when it already
     * matches.
     */
    override fun doAfterInit() {
        val refreshedToken = FirebaseInstanceId.getInstance().token
        if (userInfo.userUniqueDeviceID == null || userInfo.userUniqueDeviceID != refreshedToken) {
            userInfo.userUniqueDeviceID = FirebaseInstanceId.getInstance().token
        }
    }

    /**
     * Order matters: views are bound before setUserFields runs, because every renderer
     * dereferences the view fields with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        // Registers this activity as the InitUserInterface implementation before any user data is
        // shown.
        setUserInterface(this)


        // Clears the title so only the toolbar's back arrow shows; the arrow closes the activity.
        supportActionBar!!.title = ""
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        screenUtils = ScreenDensityUtil(this)

        userImage = findViewById<View>(R.id.user_profile_picture) as ImageView
        // The tap does nothing until visibleUser is set; showProfilePicture then decides by the
        // privacy switch whether a real URL reaches the dialog.
        userImage!!.setOnClickListener {
            if(visibleUser != null) showProfilePicture(visibleUser!!.profilePictureImageUrl)
        }

        userName = findViewById<View>(R.id.user_profile_name) as TextView
        userLocation = findViewById<View>(R.id.user_profile_location) as TextView
        userProfession = findViewById<View>(R.id.user_profile_profession) as TextView
        userAge = findViewById<View>(R.id.user_profile_birthday) as TextView
        reportUser = findViewById<View>(R.id.user_profile_report_user) as TextView

        ethnicity = findViewById<View>(R.id.profile_ethnicity) as TextView
        religious = findViewById<View>(R.id.profile_religious) as TextView
        residency = findViewById<View>(R.id.profile_residency) as TextView
        relationship = findViewById<View>(R.id.profile_relationship) as TextView
        height = findViewById<View>(R.id.profile_height) as TextView
        weight = findViewById<View>(R.id.profile_weight) as TextView
        body = findViewById<View>(R.id.profile_body) as TextView
        languages = findViewById<View>(R.id.profile_languages) as TextView

        llrepresents = findViewById<View>(R.id.ll_represents_me) as LinearLayout
        llProfilePhoto1 = findViewById<View>(R.id.ll_profile_photo_1) as LinearLayout
        llProfilePhoto2 = findViewById<View>(R.id.ll_profile_photo_2) as LinearLayout
        llProfilePhoto3 = findViewById<View>(R.id.ll_profile_photo_3) as LinearLayout
        llProfilePhoto4 = findViewById<View>(R.id.ll_profile_photo_4) as LinearLayout

        //User Buttons
        btnChat = findViewById<View>(R.id.btn_chat) as ImageView
        btnLike = findViewById<View>(R.id.btn_like) as ImageView
        btnSave = findViewById<View>(R.id.btn_save) as ImageView
        btnDelete = findViewById<View>(R.id.btn_delete) as ImageView
        btnShowMenu = findViewById<View>(R.id.btn_close) as ImageView

        // Opens ChatActivity with the shown member's id in the USER_UID extra and logs an
        // analytics event.
        btnChat!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@UserProfileActivity, ChatActivity::class.java)
                intent.putExtra("USER_UID", userId)
                startActivity(intent)

                FlurryAgent.logEvent("Tapped Message Profile chat")
            }
        })

        // Shows the like dialog, then sends a push message to the member, but only when they have
        // a device id and their thumbs-up notification switch is on. An analytics event is logged
        // whichever way the check goes.
        btnLike!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val name = visibleUser?.firstName.toString() + " " + visibleUser?.lastName
                DialogBuilder(this@UserProfileActivity, DialogBuilder.DialogTypes.LIKE_MATCH, name).show()
                FlurryAgent.logEvent("Save Match - Profile save")

                val deviceId = visibleUser?.userUniqueDeviceID

                if (deviceId != null && visibleUser!!.pushThumbsUpNotificationSwitchValue!!) {

                    val likeNotification = PushNotificationSender(this@UserProfileActivity,
                                             visibleUser!!.userUniqueDeviceID!!,
                                             userInfo.firstName + " " + userInfo.lastName +
                                                     " has liked your profile. Tap to open PriraLia")
                    // PushNotificationSender is started with execute(""), so the message carries
                    // the liker's full name built from userInfo.
                    likeNotification.execute("")

                    FlurryAgent.logEvent("TRUE Thumbs Up Push Notification")


                } else {
                    FlurryAgent.logEvent("FALSE Thumbs Up Push Notification")

                }
            }
        })

        // Adds userId to the viewer's saved matches and confirms with the SAVED_MATCH dialog;
        // userId must be non-null here.
        btnSave!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val name = visibleUser?.firstName.toString() + " " + visibleUser?.lastName
                userInfo.addUserToSavedMatches(userId!!)
                DialogBuilder(this@UserProfileActivity, DialogBuilder.DialogTypes.SAVED_MATCH, name).show()

            }
        })

        btnDelete!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val userToDelete = visibleUser
                // Hiding a match records the user id as a key with the string value "true" in the
                // "com.priralia" private preferences.
                val editor = getSharedPreferences("com.priralia", Context.MODE_PRIVATE).edit()
                // The key is the member's id, so hiding the same member twice just rewrites the
                // same entry.
                editor.putString(userId, "true")
                editor.apply()

                val name = userToDelete?.firstName.toString() + " " + userToDelete?.lastName
                // Only the HIDE_MATCH dialog follows; the activity itself stays open.
                DialogBuilder(this@UserProfileActivity, DialogBuilder.DialogTypes.HIDE_MATCH, name).show()
                FlurryAgent.logEvent("Hide Match - Profile delete")
            }
        })

        ageLayout = findViewById<View>(R.id.age_layout) as LinearLayout
        locationLayout = findViewById<View>(R.id.location_layout) as LinearLayout
        professionLayout = findViewById<View>(R.id.profession_layout) as LinearLayout

        // Profile images
        profileLogo1 = findViewById<View>(R.id.profile_logo_1) as ImageView
        profileLogo2 = findViewById<View>(R.id.profile_logo_2) as ImageView
        profileLogo3 = findViewById<View>(R.id.profile_logo_3) as ImageView
        profileLogo4 = findViewById<View>(R.id.profile_logo_4) as ImageView

        // Each thumbnail passes its own gallery URL; showGalleryPicture applies the gallery
        // privacy switch.
        profileLogo1?.setOnClickListener {
            if(visibleUser != null)showGalleryPicture(visibleUser!!.photoGalleryImageOneUrl)
        }
        profileLogo2?.setOnClickListener {
            if(visibleUser != null) showGalleryPicture(visibleUser!!.photoGalleryImageTwoUrl)
        }
        profileLogo3?.setOnClickListener {
            if(visibleUser != null) showGalleryPicture(visibleUser!!.photoGalleryImageThreeUrl)
        }
        profileLogo4?.setOnClickListener {
            if(visibleUser != null) showGalleryPicture(visibleUser!!.photoGalleryImageFourUrl)
        }

        //Represent me
        personal1 = findViewById<View>(R.id.bnt1) as Button
        personal2 = findViewById<View>(R.id.bnt2) as Button
        personal3 = findViewById<View>(R.id.bnt3) as Button
        personal4 = findViewById<View>(R.id.bnt4) as Button
        personal5 = findViewById<View>(R.id.bnt5) as Button
        personal6 = findViewById<View>(R.id.bnt6) as Button

        proudOf = findViewById<View>(R.id.text_i_am_proud_of) as TextView
        things = findViewById<View>(R.id.text_5_things_i_cant) as TextView
        spend = findViewById<View>(R.id.text_spend_most_time_doing) as TextView
        top5 = findViewById<View>(R.id.text_top_five_qualities_are) as TextView
        freeTime = findViewById<View>(R.id.text_in_free_time_i_like) as TextView

        // Both the USER and USER_ID extras must be present before the member is read. Without
        // them, userId stays null and initUserDataListener's userId!! fails, so callers must
        // always supply both.
        if (intent?.extras != null &&
                intent.extras!!.containsKey(FragmentHomeScreen.USER) &&
                intent.extras!!.containsKey(FragmentHomeScreen.USER_ID)) {

            visibleUser = intent?.extras?.getParcelable(FragmentHomeScreen.USER)
            userId = intent?.extras?.getString(FragmentHomeScreen.USER_ID) ?: ""
            // setUserFields fills only the header, personal data, photos and details; the
            // represents-me icons and free-text answers are left to showOtherFields.
            if(visibleUser != null) setUserFields()
        }
        initAnimationsForButtons()
        // Started after the UI is filled from the Intent, so the screen shows the passed-in copy
        // first and the Firebase read comes afterwards.
        initUserDataListener()

        reportUser?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                if(visibleUser!=null){
                    // Passes the reporter's uid (may be null) and the reported member's id to the
                    // report dialog.
                    ReportUserDialog(this@UserProfileActivity, currUser?.uid, userId!!).show()
                }
            }

        })
    }

    /**
     * Init firebase user listener
     */
    private fun initUserDataListener() {
        // Makes one read of userProfiles/<userId>; addListenerForSingleValueEvent fires once and
        // does not keep watching for changes.
        val usersProfilesDatabase = FirebaseDatabase.getInstance().reference
                .child(DatabaseKeys.userProfiles)
        usersProfilesDatabase.child(userId!!)
                .addListenerForSingleValueEvent(UserDataListener(this))
    }


    /**
     * Formats height and weight by their stored units. Any exception skips the rest of the method,
     * so a height already written stays on screen while weight keeps its layout text.
     */
    private fun setWeightAndHeight() {
        //Set Height
        try {
            if (visibleUser?.heightUnit == "Fts") {
                // Feet and inches are joined as 5'11" Fts when heightUnit is "Fts"; "Cms" shows
                // cmHeight; any other unit shows N/A.
                height!!.text = visibleUser?.feetValue.toString() + "'" + visibleUser?.inchesValue.toString() + "\"" + " Fts"
            } else if (visibleUser?.heightUnit == "Cms") {
                height!!.text = visibleUser?.cmHeight.toString() + " Cms"
            } else {
                height!!.text = "N/A"
            }

            //Set weight
            if (visibleUser?.weightUnit == "Kgs") {
                // Weight is stored as weightLb and converted for the Kgs unit. For example, 150 /
                // 2.2 = 68.1818…, which the "##.##" pattern prints as "68.18". A null weightLb
                // throws and is caught below.
                val valueKg = visibleUser?.weightLb!!.toDouble() / 2.2
                val df = DecimalFormat("##.##")
                weight!!.text = df.format(valueKg) + " Kgs"
            } else if (visibleUser?.weightUnit == "Lbs") {
                weight!!.text = visibleUser?.weightLb.toString() + " Lbs"
            } else {
                weight!!.text = "N/A"
            }

        } catch (e: Exception) {
            //Just don't display the height
        }

    }

    /**
     * Fills the header picture and name, then runs the personal-data, photo and detail renderers,
     * in that order. visibleUser must be non-null before this is called.
     */
    private fun setUserFields() {
        try {
            // A public picture is loaded by Glide at 110 dp square; at density 2.0 that requests
            // 220 x 220 px. A private picture shows the privacy drawable instead. A null switch
            // value throws and falls to the catch, which only logs.
            if (!visibleUser!!.profilePicturePrivateSwitchState!!) {
                Glide.with(userImage!!)
                        .load(Uri.parse(visibleUser!!.profilePictureImageUrl))
                        .apply(RequestOptions().placeholder(R.drawable.priralia_icon_big)
                                .error(R.drawable.priralia_icon_big).centerCrop().override((110 * screenUtils!!.screenDensity).toInt(), (110 * screenUtils!!.screenDensity).toInt()))
                        .into(userImage!!)
            } else {

                userImage!!.setImageDrawable(resources.getDrawable(R.drawable.privacy_picture_logo))


            }
        } catch (e: Exception) {
            Log.d("Matches List Adapter", "Error while loading user profile picture " + userId)
        }

        // Nullable names are concatenated as they are, so a missing part appears as the text
        // "null".
        userName!!.text = visibleUser?.firstName + " " + visibleUser?.lastName

        displayPersonalUserData()
        showPhotosInfo()
        showPersonalDetailsInfo()

    }

    /**
     * Runs the photo and detail renderers again, then adds the represents-me icons and the
     * free-text answers, which setUserFields does not draw.
     */
    fun showOtherFields() {
        showPhotosInfo()
        showPersonalDetailsInfo()
        showRepresetnsMeInfo()
        displayAdditionalInfo()
    }

    /**
     * Maps each icon drawable to the name stored in representsImageDescriptions; getImageKey
     * searches it by value to turn a stored name back into a drawable id.
     */
    private val imageMap: Map<Int, String> = mapOf(
            R.drawable.apple to "apple",
            R.drawable.instagram to "instagram",
            R.drawable.dog to "dog",
            R.drawable.dumbbell to "dumbbell",
            R.drawable.multimedia to "multimedia",
            R.drawable.football to "football",
            R.drawable.american_football to "americanFootball",
            R.drawable.android to "android",
            R.drawable.beach to "beach",
            R.drawable.broccoli to "broccoli",
            R.drawable.broom to "broom",
            R.drawable.business to "business",
            R.drawable.cat to "cat",
            R.drawable.chicken_leg to "chickenLeg",
            R.drawable.facebook to "fb",
            R.drawable.hamburger to "hamburger",
            R.drawable.park to "park",
            R.drawable.people to "people",
            R.drawable.pizza to "pizza",
            R.drawable.present to "present",
            R.drawable.reading to "reading",
            R.drawable.rice to "rice",
            R.drawable.rocket to "rocket",
            R.drawable.snowman to "snowman",
            R.drawable.sports to "sports",
            R.drawable.student_hat to "studentHat",
            R.drawable.sun to "sun",
            R.drawable.television to "television",
            R.drawable.tool to "tool",
            R.drawable.transport to "transport",
            R.drawable.travel to "travel",
            R.drawable.twitter to "twitter")

    /**
     * Drawable ids in the order they are declared in imageMap, since mapOf keeps insertion order.
     */
    private val images: List<Int> = imageMap.keys.toList()

    /**
     * Fills the six description buttons, then builds seven icon squares into llrepresents. Any
     * exception stops the method silently, so a descriptions list shorter than six leaves the
     * remaining buttons and every square undrawn.
     */
    private fun showRepresetnsMeInfo() {
        try {
            val descriptions: List<String>? = visibleUser?.personalityDescriptions
            personal1!!.text = descriptions?.get(0) ?: DESCRIPTION
            personal2!!.text = descriptions?.get(1) ?: DESCRIPTION
            personal3!!.text = descriptions?.get(2) ?: DESCRIPTION
            personal4!!.text = descriptions?.get(3) ?: DESCRIPTION
            personal5!!.text = descriptions?.get(4) ?: DESCRIPTION
            personal6!!.text = descriptions?.get(5) ?: DESCRIPTION

            val representsMeImages = visibleUser?.representsImageDescriptions

            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = resources.displayMetrics.density
            val size = Point()
            display.getSize(size)

            // Screen width minus 32 dp of padding, later split among seven squares.
            val viewWidth = size.x - 8 * density * 4

            var square: FrameLayout
            var squareImage: ImageView
            var params: LinearLayout.LayoutParams
            var paramsView: FrameLayout.LayoutParams

            // 0..6 is inclusive, so seven squares are built, and representsImageDescriptions needs
            // at least seven names. An exception at index i keeps squares 0 to i-1 that were
            // already added.
            for (i in 0..6) {
                params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                square = FrameLayout(this)
                // With a width of 1080 px at density 3, viewWidth = 1080 - 96 = 984, and 984 / 7 -
                // 20 / 3 ≈ 133.9, truncated to 133 px. The square is made equally tall.
                params.width = (viewWidth / 7 - 20 / density).toInt()
                params.height = params.width
                params.leftMargin = 4
                params.rightMargin = 4

                square.layoutParams = params
                square.background = resources.getDrawable(R.drawable.activity_item_selected)
                paramsView = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                squareImage = ImageView(this)
                // The icon is inset 10 dp from the square, so 133 - 30 = 103 px at density 3; it
                // is centered inside the frame.
                paramsView.width = (params.width - 10 * density).toInt()
                paramsView.height = paramsView.width
                paramsView.gravity = Gravity.CENTER
                squareImage.layoutParams = paramsView
                // getImageKey returns -1 for a name not found in imageMap, and that value is
                // passed straight to setImageResource.
                squareImage.setImageResource(getImageKey(representsMeImages!![i]))
                square.addView(squareImage)
                llrepresents!!.addView(square)
            }
        } catch (missingImagesDescrAndImages: Exception) {

        }

    }

    /**
     * Sizes the four gallery slots and thumbnails to one shared square, then loads them. Errors
     * are only logged, so a failure leaves the layout's own sizes.
     */
    private fun showPhotosInfo() {

        try {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = resources.displayMetrics.density

            val size = Point()
            display.getSize(size)

            // With a width of 1080 px at density 3, this gives 1080 - 48 = 1032, then 1032 / 4 -
            // 50 / 3 ≈ 241.3, truncated to 241 px per side.
            val viewWidthPhoto = size.x - 8 * density * 2
            val paramsPhoto = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            paramsPhoto.width = (viewWidthPhoto / 4 - 50 / density).toInt()
            paramsPhoto.height = paramsPhoto.width
            paramsPhoto.rightMargin = 12
            // One LayoutParams object is assigned to all eight views, so the containers and
            // thumbnails all get the same width, height and 12 px right margin.
            llProfilePhoto1!!.layoutParams = paramsPhoto
            llProfilePhoto2!!.layoutParams = paramsPhoto
            llProfilePhoto3!!.layoutParams = paramsPhoto
            llProfilePhoto4!!.layoutParams = paramsPhoto

            profileLogo1!!.layoutParams = paramsPhoto
            profileLogo2!!.layoutParams = paramsPhoto
            profileLogo3!!.layoutParams = paramsPhoto
            profileLogo4!!.layoutParams = paramsPhoto

            loadPhotos(paramsPhoto)
        } catch (e: Exception) {
            Log.d("Matches List Adapter", "Error while loading user profiles pictures " + userId)
        }

    }

    /**
     * Loads up to four gallery images at the slot size, but only when the gallery privacy switch
     * is off. Empty or null URLs are skipped, so those slots keep whatever they showed before. A
     * null switch value throws and the caller's catch logs it.
     */
    private fun loadPhotos(paramsPhoto : LinearLayout.LayoutParams){

        if (!visibleUser!!.photoGalleryPrivateSwitchState!!) {
            // 1. Photo Gallery
            if (!TextUtils.isEmpty(visibleUser?.photoGalleryImageOneUrl)) {
                Glide.with(profileLogo1!!)
                        .load(Uri.parse(visibleUser?.photoGalleryImageOneUrl))
                        .apply(RequestOptions().placeholder(R.drawable.priralia_icon_big)
                                .error(R.drawable.privacy_picture_logo).centerCrop()
                                .override(paramsPhoto.width,
                                        paramsPhoto.height)).into(profileLogo1!!)

            }
            // 2. Photo Gallery
            if (!TextUtils.isEmpty(visibleUser?.photoGalleryImageTwoUrl)) {
                Glide.with(profileLogo2!!)
                        .load(Uri.parse(visibleUser?.photoGalleryImageTwoUrl!!))
                        .apply(RequestOptions().placeholder(R.drawable.priralia_icon_big)
                                .error(R.drawable.privacy_picture_logo).centerCrop()
                                .override(paramsPhoto.width,
                                        paramsPhoto.height)).into(profileLogo2!!)

            }
            // 3. Photo Gallery
            if (!TextUtils.isEmpty(visibleUser?.photoGalleryImageThreeUrl)) {
                Glide.with(profileLogo3!!)
                        .load(Uri.parse(visibleUser?.photoGalleryImageThreeUrl!!))
                        .apply(RequestOptions().placeholder(R.drawable.priralia_icon_big)
                                .error(R.drawable.privacy_picture_logo).centerCrop()
                                .override(paramsPhoto.width,
                                        paramsPhoto.height)).into(profileLogo3!!)

            }
            // 4. Photo Gallery
            if (!TextUtils.isEmpty(visibleUser?.photoGalleryImageFourUrl)) {
                Glide.with(profileLogo4!!)
                        .load(Uri.parse(visibleUser?.photoGalleryImageFourUrl!!))
                        .apply(RequestOptions().placeholder(R.drawable.priralia_icon_big)
                                .error(R.drawable.privacy_picture_logo).centerCrop()
                                .override(paramsPhoto.width,
                                        paramsPhoto.height)).into(profileLogo4!!)

            }
        }//if photo gallery public

    }

    /**
     * Each answer replaces the layout's text only when it is non-empty and not "N/A"; otherwise
     * the default text stays.
     */
    private fun displayAdditionalInfo() {
        if (!TextUtils.isEmpty(visibleUser?.proudOf) && visibleUser?.proudOf != "N/A") {
            proudOf!!.text = visibleUser?.proudOf
        }

        if (!TextUtils.isEmpty(visibleUser?.cantLiveWithout) && visibleUser?.cantLiveWithout != "N/A") {
            things!!.text = visibleUser?.cantLiveWithout
        }

        if (!TextUtils.isEmpty(visibleUser?.spendMyTime) && visibleUser?.spendMyTime != "N/A") {
            spend!!.text = visibleUser?.spendMyTime
        }

        if (!TextUtils.isEmpty(visibleUser?.inMyFreeTime) && visibleUser?.inMyFreeTime != "N/A") {
            freeTime!!.text = visibleUser?.inMyFreeTime
        }

        if (!TextUtils.isEmpty(visibleUser?.topQualities) && visibleUser?.topQualities != "N/A") {
            top5!!.text = visibleUser?.topQualities
        }
    }


    /**
     * When the picture is private or the link is null, the dialog is still shown, but it gets null
     * instead of a URL.
     */
    private fun showProfilePicture(linkToPhoto: String?) {
        if (linkToPhoto != null && !visibleUser!!.profilePicturePrivateSwitchState!!) {
            val imageDialog = ProfileImageDialog(this, linkToPhoto)
            imageDialog.show()
        } else {
            val imageDialog = ProfileImageDialog(this, null)
            imageDialog.show()
        }
    }

    /**
     * Same as showProfilePicture but gated by the gallery privacy switch, so each kind of photo
     * follows its own setting.
     */
    private fun showGalleryPicture(linkToPhoto: String?) {
        if (linkToPhoto != null && !visibleUser!!.photoGalleryPrivateSwitchState!!) {
            val imageDialog = ProfileImageDialog(this, linkToPhoto)
            imageDialog.show()
        } else {
            val imageDialog = ProfileImageDialog(this, null)
            imageDialog.show()
        }
    }

    /**
     * Linear search over imageMap's values; the first matching entry's drawable id is returned,
     * and -1 is returned when nothing matches.
     */
    private fun getImageKey(imageName: String): Int {
        val entry = imageMap.entries.find { imageName == it.value }
        entry?.let { return entry.key }
        return -1
    }

    /**
     * Fills location, profession and age, setting each wrapper to GONE when its value is null or
     * empty. Nothing here sets a wrapper back to visible.
     */
    private fun displayPersonalUserData() {
        // Location (optional)
        if (visibleUser?.location != null && visibleUser?.location?.length != 0) {
            userLocation!!.text = visibleUser?.location
        } else {
            locationLayout!!.visibility = View.GONE
        }

        // Profession (optional)
        if (visibleUser?.profession != null && visibleUser?.profession?.length != 0) {
            userProfession!!.text = visibleUser?.profession
        } else {
            professionLayout!!.visibility = View.GONE
        }

        // Age (optional)
        if (visibleUser?.dateOfBirth != null && visibleUser?.dateOfBirth?.length != 0) {
            val cal = Calendar.getInstance()
            val currentDate = cal.time

            var date: Date?
            try {
                // The three formats are tried in turn. If all fail, date becomes now, so the year
                // difference is 0 unless a stored age is present.
                date = isoDateFormat.parse(visibleUser?.dateOfBirth)
            } catch (error: ParseException) {
                try {
                    date = iosDateFormat.parse(visibleUser?.dateOfBirth)
                } catch (error2: ParseException) {
                    try {
                        date = dateFormat.parse(visibleUser?.dateOfBirth)
                    } catch (error3: ParseException) {
                        date = Date()
                    }

                }

            }
            if (date != null) {
                // Date.year counts from 1900, so this subtracts calendar years and ignores month
                // and day. Someone born in December and viewed the next January gets 1.
                var age = currentDate.year - date.year
                // A stored age takes priority over the computed one, but a stored value of 0 or
                // less falls back to the year difference.
                if (visibleUser?.age != null) age = visibleUser!!.age!!
                if (age <= 0) age = currentDate.year - date.year
                userAge!!.text = "Age: " + age
            }
        } else {
            ageLayout!!.visibility = View.GONE
        }
    }

    /**
     * Each detail is set to VISIBLE with its text when present and to GONE otherwise, so running
     * it again after new data restores hidden rows.
     */
    private fun showPersonalDetailsInfo() {
        if (visibleUser?.ethnicity != null && visibleUser?.ethnicity?.length != 0) {
            ethnicity!!.visibility = View.VISIBLE
            ethnicity!!.text = visibleUser?.ethnicity
        } else {
            ethnicity!!.visibility = View.GONE
        }

        if (visibleUser?.religion != null && visibleUser?.religion?.length != 0) {
            religious!!.visibility = View.VISIBLE
            religious!!.text = visibleUser?.religion
        } else {
            religious!!.visibility = View.GONE
        }

        if (visibleUser?.residency != null && visibleUser?.residency?.length != 0) {
            residency!!.visibility = View.VISIBLE
            residency!!.text = visibleUser?.residency
        } else {
            residency!!.visibility = View.GONE
        }

        if (visibleUser?.relationship != null && visibleUser?.relationship?.length != 0) {
            relationship!!.visibility = View.VISIBLE
            relationship!!.text = visibleUser?.relationship
        } else {
            relationship!!.visibility = View.GONE
        }

        setWeightAndHeight()

        if (visibleUser?.body != null && visibleUser?.body?.length != 0) {
            body!!.visibility = View.VISIBLE
            body!!.text = visibleUser?.body
        } else {
            body!!.visibility = View.GONE
        }

        if (visibleUser?.language != null && visibleUser?.language?.length != 0) {
            languages!!.visibility = View.VISIBLE
            languages!!.text = visibleUser?.language
        } else {
            languages!!.visibility = View.GONE
        }
    }

    /**
     * Wires the floating menu. btnLike's visibility is the open/closed flag, and btnShowMenu
     * starts all four slide animations together.
     */
    private fun initAnimationsForButtons() {
        val slide_to_top_like = AnimationUtils.loadAnimation(this, R.anim.slide_to_top_like)
        val slide_to_top_chat = AnimationUtils.loadAnimation(this, R.anim.slide_to_top_chat)
        val slide_to_top_save = AnimationUtils.loadAnimation(this, R.anim.slide_to_top_save)
        val slide_to_top_delete = AnimationUtils.loadAnimation(this, R.anim.slide_to_top_delete)

        val slide_to_bottom_like = AnimationUtils.loadAnimation(this, R.anim.slide_to_bottom_like)
        val slide_to_bottom_chat = AnimationUtils.loadAnimation(this, R.anim.slide_to_bottom_chat)
        val slide_to_bottom_save = AnimationUtils.loadAnimation(this, R.anim.slide_to_bottom_save)
        val slide_to_bottom_delete = AnimationUtils.loadAnimation(this, R.anim.slide_to_bottom_delete)

        // The icon flips to the close drawable as the open animation starts, and back to expand as
        // the close animation starts.
        slide_to_top_delete.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                btnShowMenu!!.setImageDrawable(resources.getDrawable(R.drawable.btn_close))
            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {

            }

        })

        slide_to_bottom_like.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            // Buttons are set to GONE only when their slide-down ends, so they stay visible while
            // the animation runs.
            override fun onAnimationEnd(animation: Animation) {
                btnLike!!.visibility = View.GONE
            }

        })

        slide_to_bottom_chat.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                btnChat!!.visibility = View.GONE
            }

        })

        slide_to_bottom_save.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                btnSave!!.visibility = View.GONE
            }

        })

        slide_to_bottom_delete.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                btnShowMenu!!.setImageDrawable(resources.getDrawable(R.drawable.btn_expand))
            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                btnDelete!!.visibility = View.GONE
            }

        })

        btnShowMenu!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // While closed, all four slide up and become VISIBLE at once. While open, all four
                // slide down and their end listeners hide them; a tap during that slide still sees
                // VISIBLE and restarts the close.
                if (btnLike!!.visibility == View.GONE) {
                    btnLike!!.startAnimation(slide_to_top_like)
                    btnChat!!.startAnimation(slide_to_top_chat)
                    btnSave!!.startAnimation(slide_to_top_save)
                    btnDelete!!.startAnimation(slide_to_top_delete)

                    btnLike!!.visibility = View.VISIBLE
                    btnChat!!.visibility = View.VISIBLE
                    btnSave!!.visibility = View.VISIBLE
                    btnDelete!!.visibility = View.VISIBLE
                } else {
                    btnLike!!.startAnimation(slide_to_bottom_like)
                    btnChat!!.startAnimation(slide_to_bottom_chat)
                    btnSave!!.startAnimation(slide_to_bottom_save)
                    btnDelete!!.startAnimation(slide_to_bottom_delete)
                }

            }
        })
    }

    companion object {

        /**
         * Fallback text for any personality button whose descriptions list is null.
         */
        val DESCRIPTION = "Description"
    }
}

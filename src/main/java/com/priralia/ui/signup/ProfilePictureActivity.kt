/*
 * Lets the signed-in user fill six picture holders (a profile picture, four gallery pictures and a
 * selfie), uploads the picked ones to Firebase Storage and writes their download URLs onto the
 * loaded user object. On creation it reads the user's profile node once from Firebase Realtime
 * Database, builds userInfo and shows any stored pictures in their holders. Picks from the camera
 * or gallery land in the holder saved in parentView, and their URI strings go into imageArray at
 * that holder's index. The register button turns active once both the profile and selfie holders
 * show a picture. Tapping it uploads every filled slot under a shared counter, and the upload that
 * brings the counter to zero either finishes the activity or opens email verification.
 */
package com.priralia.ui.signup

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.data.UserDataProvider
import com.priralia.ui.homescreen.myprofile.FragmentMyProfile
import com.priralia.util.requestPermissionsCompat
import com.priralia.util.shouldShowRequestPermissionRationaleCompat
import com.priralia.util.showSnackbar
import com.flurry.android.FlurryAgent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.roundToInt

class ProfilePictureActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback,
        UserDataProvider {

    /**
     * Read once, when the activity object is built. When no user is signed in it is null, so
     * initUserDataListener loads nothing and userInfo stays uninitialized.
     */
    private val currUser = FirebaseAuth.getInstance().currentUser
    private lateinit var view: View
    private lateinit var addProfilePicture: ImageView
    private lateinit var userInfo: PriraLiaUser
    /**
     * Holds the URI of the last pick. For camera shots createImageFile sets it before the camera
     * opens, so the camera branch of onActivityResult reads the photo location from here rather
     * than from the returned intent.
     */
    private var imageURI: String? = null
    /**
     * Set from the intent extra. When true, a finished save calls finish(); otherwise it starts
     * VerifyEmailActivity.
     */
    private var isStartedFromMyprofile = false
    private lateinit var progressDialog: ProgressDialog
    /**
     * Number of uploads in the current batch, used only for the progress text. For example, with 3
     * uploads and 1 still pending, the dialog shows "Files uploaded : 2".
     */
    private var fileCount: Int = 0
    private lateinit var registerBtn: Button
    /**
     * Six slots, indexed as getPositionOfImage maps holders: 0 profile, 1 to 4 gallery, 5 selfie.
     * The literal text "null" marks an empty slot, and every check in this class compares against
     * that text, not against Kotlin null.
     */
    private var imageArray: Array<String> = arrayOf("null", "null", "null", "null", "null", "null")
    /**
     * Records the tapped button's holder in parentView before any camera or gallery activity
     * opens, so that the result arriving later in onActivityResult is placed into that same
     * holder.
     */
    private val addProfileClick = View.OnClickListener({
        parentView = it.parent as ViewGroup
        intentType(it)
    })
    /**
     * The selfie button skips the source menu and always goes to the camera.
     */
    private val addProfileVerificationClick = View.OnClickListener({
        parentView = it.parent as ViewGroup
        sendCameraIntent()
    })
    /**
     * Each image holder is expected to have children in a fixed order: 0 is the ImageView, 1 is
     * the add button and 2 is the close button. Clearing the profile or selfie slot deactivates
     * registering, since both are required. A cleared slot is not uploaded, and saving drops the
     * stored gallery picture it showed.
     */
    private val closeClickListener = View.OnClickListener({
        // The close button is child 2 of its holder, so its parent is the holder itself.
        val parent = it.parent as ViewGroup
        // Holders outside the six known ids get no slot update, but their view is still reset
        // below.
        getPositionOfImage(parent)?.let { imageArray[it] = "null" }
        val image: ImageView = parent.getChildAt(0) as ImageView
        image.setImageDrawable(resources.getDrawable(R.drawable.rounded_rectangle_gallery))
        parent.getChildAt(2).visibility = View.INVISIBLE
        parent.getChildAt(1).visibility = View.VISIBLE
        if (parent.id == R.id.frame_image_profile || parent.id == R.id.verify_by_selfie) {
            registerBtn.setBackgroundResource(R.drawable.greybtn)
            registerBtn.isActivated = false
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_picture)
        view = findViewById(R.id.ll_profile_picture)
        addProfilePicture = findViewById(R.id.add_profile)
        addProfilePicture.setOnClickListener(addProfileClick)
        initializeCameraButtons()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = ""
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.tags_toolbar_title)
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        // The extra defaults to false, so a launch without it leads to email verification after
        // saving.
        isStartedFromMyprofile = intent!!.getBooleanExtra(FragmentMyProfile.TAG, false)

        /* Clear the Glide cache on the new thread */
        Thread(Runnable { Glide.get(this).clearDiskCache() }).start()
        // Glide requires clearDiskCache to run off the main thread, which is why the line above
        // starts a separate thread for it.
        registerBtn = findViewById(R.id.register_profile_picture)
        // isActivated gates saving, so taps while the button is grey are ignored, as are taps
        // before the profile has loaded.
        registerBtn.setOnClickListener {
            if (!::userInfo.isInitialized) return@setOnClickListener
            if (registerBtn.isActivated)
                saveUserFields()
        }
        initUserDataListener()
    }

    /**
     * Copies both privacy switch states into userInfo, counts the filled slots, and then calls
     * saveImage for all six slots in index order. Index 5 runs last, and that call is the one that
     * can leave at once when nothing was picked. The switch listeners set here only log an
     * analytics event on later toggles; userInfo takes the switch values only when a save runs.
     */
    override fun saveUserFields() {
        val firebaseStorage = FirebaseStorage.getInstance()
        val storageReference = firebaseStorage.getReference().child("user_profiles")
                .child("profile_images")
        val privateProfilePictureSwitch = findViewById<SwitchCompat>(R.id.switch_private_profile_picture)
        userInfo.profilePicturePrivateSwitchState = privateProfilePictureSwitch.isChecked
        privateProfilePictureSwitch.setOnClickListener(
                {
                    if (privateProfilePictureSwitch.isChecked)
                        FlurryAgent.logEvent("Enable My Profile Picture Image View")
                    else
                        FlurryAgent.logEvent("Hide My Profile Picture Image View")
                }
        )
        val privateGallerySwitch = findViewById<SwitchCompat>(R.id.switch_private_gallery)
        userInfo.photoGalleryPrivateSwitchState = privateGallerySwitch.isChecked
        privateGallerySwitch.setOnClickListener(
                {
                    if (privateGallerySwitch.isChecked) {
                        FlurryAgent.logEvent("Enable My Profile Pictures Gallery")
                    } else
                        FlurryAgent.logEvent("Hide My Profile Pictures Gallery")

                }
        )
        // Both values count the same "null" check. For example, with slots 0, 2 and 5 filled both
        // are 3. Only count is shared with the upload callbacks and decremented as they succeed.
        fileCount = calculateCountOfImagesToUpload()
        val count = AtomicInteger(calculateCountOfImagesToUpload())
        // The register button is greyed and deactivated while uploads run, so its click guard
        // blocks a second batch from starting. A failed upload activates it again.
        if (count.get() > 0) {
            registerBtn.setBackgroundResource(R.drawable.greybtn)
            registerBtn.isActivated = false
        }
        // This order must match the imageArray indices, because position i uploads imageArray[i]
        // under imagePaths[i] and setImageUrl picks the field by that key.
        val imagePaths = arrayOf(DatabaseKeys.profilePicturePath, DatabaseKeys.photoGalleryImageOnePath,
                DatabaseKeys.photoGalleryImageTwoPath, DatabaseKeys.photoGalleryImageThreePath,
                DatabaseKeys.photoGalleryImageFourPath, DatabaseKeys.selfieImagePath)
        (imagePaths.indices).forEach { saveImage(storageReference, imagePaths[it], count, it) }
    }

    private fun calculateCountOfImagesToUpload(): Int {
        // Counts the slots that are not the text "null"; for example, with slots 0 and 5 filled it
        // returns 2.
        return imageArray.filter { !it.equals("null") }.size
    }

    /**
     * Runs once per slot. It starts an upload for a filled slot, or clears the stored URL for a
     * gallery holder left empty. Every call of a batch shares count and the single progress
     * dialog.
     */
    private fun saveImage(storageReference: StorageReference, imagePath: String, count: AtomicInteger, postition:Int) {
        // Once a profile picture URL is stored, files go under profile_images/uid by key.
        // Otherwise they go under uid/first last/key.
        val profileFile: StorageReference = if (userInfo.profilePictureImageUrl != null) {
            storageReference.child(currUser!!.uid + '/' + imagePath)
        } else {
            storageReference.child(currUser!!.uid + '/' + userInfo.firstName + ' ' +
                    userInfo.lastName + '/' + imagePath)
        }
        // All six saveImage calls share one dialog, created on the first call of each batch, and
        // only when at least one upload is pending.
        if ((!this::progressDialog.isInitialized || !progressDialog.isShowing) && count.get() != 0) {
            progressDialog = ProgressDialog(this)
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.setTitle("Uploading...")
            progressDialog.show()
        }
        FlurryAgent.logEvent("Edit Profile Images")
        if (!imageArray.get(postition).equals("null")){
            // The stored string is either a gallery content URI or the "file:" path built in
            // createImageFile, and Uri.parse accepts both.
            profileFile.putFile(Uri.parse(imageArray[postition])).addOnProgressListener({
                // Progress of the current file in percent. For example, 51200 of 204800 bytes
                // gives 25.
                val roundedProgress = (100.toDouble() * it.bytesTransferred / it.totalByteCount).roundToInt()
                progressDialog.setMessage("Uploaded : $roundedProgress %\n" + "Files uploaded : " + (fileCount - count.get()))
            }).addOnSuccessListener {
                Log.d(TAG, "onSuccess()")
                // Records the new download URL on userInfo under this slot's field.
                setImageUrl(imagePath, it.downloadUrl.toString())
                // Only the success that brings the shared counter to zero dismisses the dialog,
                // marks onboarding complete and leaves. With three uploads, whichever succeeds
                // last does this, whatever order they finish in.
                if (count.decrementAndGet() == 0) {
                    progressDialog.dismiss()
                    userInfo.onBoardComplete = true
                    registerBtn.setBackgroundResource(R.drawable.orangebtn)
                    registerBtn.isActivated = true
                    if (isStartedFromMyprofile) {
                        finish()
                    } else {
                        val intent = Intent(this, VerifyEmailActivity::class.java)
                        startActivity(intent)
                    }
                }
            }.addOnFailureListener {
                Log.e(TAG, "onFailure()", it)
                // A failure does not decrement count, so this batch never reaches the leaving
                // step. verifyRegisterBtn turns the button active again only while the profile and
                // selfie holders still show pictures.
                progressDialog.dismiss()
                verifyRegisterBtn()
            }
        } else if ((findViewById<View>(getImageParentFromPosition(postition)!!) as ViewGroup).getChildAt(1).visibility == View.VISIBLE) {
            // An empty holder, such as one cleared with its close button, keeps no stored picture.
            // Register is active only while the profile and selfie holders show pictures, so
            // only gallery holders get here.
            setImageUrl(imagePath, null)
        }
        // Uploads finish asynchronously, so count is still above zero here whenever any upload was
        // started. This branch leaves at once only when nothing was picked, from the last call.
        if (count.get() == 0 && postition == imageArray.size - 1) {
            // Same exit as the last successful upload, reached here only when the batch had
            // nothing to upload.
            if (isStartedFromMyprofile) {
                finish()
            } else {
                startActivity(Intent(this, VerifyEmailActivity::class.java))
            }
        }
    }

    /**
     * The storage key picks which URL field receives the URL, so each slot fills only its own
     * field.
     */
    private fun setImageUrl(imagePath: String, url: String?) {
        // A key outside these six is ignored, since the when has no else branch.
        when (imagePath) {
            DatabaseKeys.profilePicturePath -> userInfo.profilePictureImageUrl = url
            DatabaseKeys.photoGalleryImageOnePath -> userInfo.photoGalleryImageOneUrl = url
            DatabaseKeys.photoGalleryImageTwoPath -> userInfo.photoGalleryImageTwoUrl = url
            DatabaseKeys.photoGalleryImageThreePath -> userInfo.photoGalleryImageThreeUrl = url
            DatabaseKeys.photoGalleryImageFourPath -> userInfo.photoGalleryImageFourUrl = url
            DatabaseKeys.selfieImagePath -> userInfo.selfieImageUrl = url
        }
    }

    /**
     * Pushes the loaded user values into the screen. A null switch state leaves the layout default
     * in place, and each non-empty URL is loaded into its holder. Pictures shown this way leave
     * their imageArray slots as "null", so saving does not upload them again. The final
     * verifyRegisterBtn lets a user whose profile and selfie are already stored save right away.
     */
    override fun setUserInfoFields() {
        if(userInfo.profilePicturePrivateSwitchState != null){
            findViewById<SwitchCompat>(R.id.switch_private_profile_picture).isChecked = userInfo.profilePicturePrivateSwitchState!!
        }

        if(userInfo.photoGalleryPrivateSwitchState != null){
            findViewById<SwitchCompat>(R.id.switch_private_gallery).isChecked = userInfo.photoGalleryPrivateSwitchState!!
        }

        if (!userInfo.profilePictureImageUrl.isNullOrEmpty()){
            val profileParent = findViewById<View>(R.id.frame_image_profile) as ViewGroup
            putImageFromServerToHolder(profileParent, userInfo.profilePictureImageUrl)
        }

        if (!userInfo.photoGalleryImageOneUrl.isNullOrEmpty()){
            val gallery1Parent = findViewById<View>(R.id.gallery_1) as ViewGroup
            putImageFromServerToHolder(gallery1Parent, userInfo.photoGalleryImageOneUrl)
        }

        if (!userInfo.photoGalleryImageTwoUrl.isNullOrEmpty()){
            val gallery2Parent = findViewById<View>(R.id.gallery_2) as ViewGroup
            putImageFromServerToHolder(gallery2Parent, userInfo.photoGalleryImageTwoUrl)
        }

        if (!userInfo.photoGalleryImageThreeUrl.isNullOrEmpty()){
            val gallery3Parent = findViewById<View>(R.id.gallery_3) as ViewGroup
            putImageFromServerToHolder(gallery3Parent, userInfo.photoGalleryImageThreeUrl)
        }

        if (!userInfo.photoGalleryImageFourUrl.isNullOrEmpty()){
            val gallery4Parent = findViewById<View>(R.id.gallery_4) as ViewGroup
            putImageFromServerToHolder(gallery4Parent, userInfo.photoGalleryImageFourUrl)
        }

        if (!userInfo.selfieImageUrl.isNullOrEmpty()){
            val selfieParent = findViewById<View>(R.id.verify_by_selfie) as ViewGroup
            putImageFromServerToHolder(selfieParent, userInfo.selfieImageUrl)
        }

        verifyRegisterBtn()
    }

    /**
     * Loads a stored picture with Glide and then sets the holder into the same filled state as a
     * fresh pick. The close button set here can then clear it. parent must not be null, because
     * the !! throws otherwise.
     */
    private fun putImageFromServerToHolder(parent: ViewGroup?, url: String?){
        val imageHolder = parent!!.getChildAt(0) as ImageView
        val requestOptions = RequestOptions().fitCenter().centerCrop()
        val uri  = Uri.parse(url)
        Glide.with(this).load(uri).apply(requestOptions).into(imageHolder)
        // Hiding the add button is what verifyRegisterBtn and the gallery branch of saveImage read
        // as "this holder shows a picture".
        parent.getChildAt(1).visibility = View.INVISIBLE
        parent.getChildAt(2).visibility = View.VISIBLE
        parent.getChildAt(2).setOnClickListener(closeClickListener)
    }

    /**
     * Converts a holder id into its imageArray index. It must stay the exact inverse of
     * getImageParentFromPosition and match the imagePaths order in saveUserFields.
     */
    private fun getPositionOfImage(parent: ViewGroup?): Int?{
        return when(parent?.id){
            R.id.frame_image_profile -> 0
            R.id.gallery_1 -> 1
            R.id.gallery_2 -> 2
            R.id.gallery_3 -> 3
            R.id.gallery_4 -> 4
            R.id.verify_by_selfie -> 5
            else -> null
        }
    }

    /**
     * Converts an index back into a holder id. Positions outside 0 to 5 give null.
     */
    private fun getImageParentFromPosition(position: Int): Int?{
        return when(position){
            0 -> R.id.frame_image_profile
            1 -> R.id.gallery_1
            2 -> R.id.gallery_2
            3 -> R.id.gallery_3
            4 -> R.id.gallery_4
            5 -> R.id.verify_by_selfie
            else -> null
        }
    }

    /**
     * Starts the one-time profile read. With no signed-in user it does nothing.
     */
    private fun initUserDataListener() {
        if (currUser != null) {
            val databaseReference = FirebaseDatabase.getInstance().reference
                    .child(DatabaseKeys.userProfiles)
                    .child(currUser.uid)
            databaseReference.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                    // This is a one-time read. userInfo stays uninitialized until it arrives, or
                    // without a profile node; register taps and onSaveInstanceState wait for it.
                    val map: HashMap<String, Any> = dataSnapshot?.value as HashMap<String, Any>? ?: return
                    // setUserInfoFields needs userInfo, so it is called only after the assignment.
                    userInfo = PriraLiaUser(map)
                    setUserInfoFields()
                }

                // A cancelled read is ignored, which leaves userInfo uninitialized and the
                // register button without effect.
                override fun onCancelled(databaseError: DatabaseError?) {
                }
            })
        }
    }

    /**
     * Decides the image source from parentView, which the click listener has just set. The view
     * argument is not read.
     */
    private fun intentType(view: View) {
        // Only the selfie holder has an add button with this id, so it goes straight to the
        // camera.
        if (parentView.getChildAt(1).id == R.id.add_profile_verification)
            sendCameraIntent()
        else {
            // The popup is anchored to the add button. Items come from the inflated menu resource
            // plus the two added here.
            val popup = PopupMenu(this, parentView.getChildAt(1))
            menuInflater.inflate(R.menu.menu_religious_status, popup.menu)
            popup.menu.add("Camera")
            popup.menu.add("Gallery")
            // Items are matched by title, so any item from the inflated menu falls into the empty
            // branch. Returning true marks the click as handled.
            popup.setOnMenuItemClickListener { item ->
                when (item.title) {
                    "Camera" -> sendCameraIntent()
                    "Gallery" -> sendGalleryIntent()
                    else -> {
                    }
                }
                true
            }
            popup.show()
        }
    }

    /**
     * The holder that the next picked image goes into. It is lateinit, so putImageInPlaceholder
     * checks that it is set before using it.
     */
    private lateinit var parentView: ViewGroup
    private fun initializeCameraButtons() {
        val gallery1 = findViewById<View>(R.id.gallery_1)
        val gallery2 = findViewById<View>(R.id.gallery_2)
        val gallery3 = findViewById<View>(R.id.gallery_3)
        val gallery4 = findViewById<View>(R.id.gallery_4)
        val addSelfie = findViewById<View>(R.id.verify_by_selfie).findViewById<ImageView>(R.id.add_profile_verification)
        addSelfie.setOnClickListener(addProfileVerificationClick)
        val addProfile1 = gallery1.findViewById<ImageView>(R.id.add_profile)
        val addProfile2 = gallery2.findViewById<ImageView>(R.id.add_profile)
        val addProfile3 = gallery3.findViewById<ImageView>(R.id.add_profile)
        val addProfile4 = gallery4.findViewById<ImageView>(R.id.add_profile)
        addProfile1.setOnClickListener(addProfileClick)
        addProfile2.setOnClickListener(addProfileClick)
        addProfile3.setOnClickListener(addProfileClick)
        addProfile4.setOnClickListener(addProfileClick)
    }

    /**
     * Cancelled or failed results are ignored, which leaves the holder unchanged. A gallery pick
     * returns its URI in data. The camera writes to the EXTRA_OUTPUT file instead, so its branch
     * reuses the imageURI set by createImageFile.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PICK_FROM_GALLERY -> {
                    imageURI = data?.data.toString()
                    putImageInPlaceholder(imageURI)
                }
                PICK_FROM_CAMERA ->
                    putImageInPlaceholder(imageURI)
            }
        }
    }

    private fun sendGalleryIntent() {
        // Without permission this only starts the request and returns. onRequestPermissionsResult
        // calls this method again after a grant.
        if (requestMarshmallowPermissionGallery()) {
            val galleryIntent = Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            galleryIntent.type = "image/*"
            // If no app can handle the pick intent, nothing starts and no message is shown.
            if (galleryIntent.resolveActivity(packageManager) != null) {
                startActivityForResult(galleryIntent, PICK_FROM_GALLERY)
            }
        }
    }

    /**
     * Dispatches each permission result by its request code. After a grant it retries the action
     * that asked for the permission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // The camera request asks for two permissions, so it needs exactly two results, both
            // granted. An empty result, as from an interrupted request, counts as denied.
            PERMISSION_REQUEST_CAMERA ->
                if (grantResults.size == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                        (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    view.showSnackbar(R.string.camera_permission_granted,
                            Snackbar.LENGTH_SHORT)
                    sendCameraIntent()
                } else {
                    view.showSnackbar(R.string.camera_permission_denied,
                            Snackbar.LENGTH_SHORT)
                }

            // A denied gallery request shows no message; the user can simply tap again.
            PERMISSION_REQUEST_GALLERY ->
                if (grantResults.size == 1 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    sendGalleryIntent()
                }
        }
    }

    /**
     * Returns true only when both CAMERA and WRITE_EXTERNAL_STORAGE are already granted. Otherwise
     * it starts a request and returns false, so the caller stops until the result arrives.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun requestMarshmallowPermissionCamera(): Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If not granted then this permission has never been requested or was
            // denied before.
            // Request the permission.
            if (shouldShowRequestPermissionRationaleCompat(Manifest.permission.CAMERA)) {
                requestPermissionsCompat(
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSION_REQUEST_CAMERA)
            } else {
                // Permission has not been granted yet. Request it directly.
                requestPermissionsCompat(
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSION_REQUEST_CAMERA)
            }
            return false
        }
        return true
    }

    /**
     * Like the camera check, but it requests only WRITE_EXTERNAL_STORAGE, under the gallery
     * request code.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun requestMarshmallowPermissionGallery(): Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If not granted then this permission has never been requested or was
            // denied before.
            // Request the permission.
            if (shouldShowRequestPermissionRationaleCompat(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissionsCompat(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSION_REQUEST_GALLERY)
            } else {
                // Permission has not been granted yet. Request it directly.
                requestPermissionsCompat(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSION_REQUEST_GALLERY)
            }
            return false
        }
        return true
    }

    /**
     * Creates an empty file in the app's external Pictures directory for the camera to write into.
     * As a side effect it stores the file's "file:" URI in imageURI. File.createTempFile adds a
     * unique run of digits between the prefix and ".jpg", so two shots taken in the same second
     * still get different files. If getExternalFilesDir returns null, createTempFile falls back to
     * the system temp directory.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = currentDateStringFromMillis()
        val imageFileName = getString(R.string.app_name) + '_' + timeStamp
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val file = File.createTempFile(imageFileName, ".jpg", storageDir)
        imageURI = "file:" + file.absolutePath
        return file
    }

    /**
     * Get current date string with getString(R.string.image_simple_date_format) format
     * from time in milliseconds.
     *
     * @return string with date
     */
    private fun currentDateStringFromMillis(): String {
        // Locale.US keeps the digits in the time stamp in plain ASCII, whatever the device locale
        // is.
        return SimpleDateFormat(getString(R.string.image_simple_date_format),
                Locale.US).format(Date(System.currentTimeMillis()))
    }

    /**
     * Runs only when camera permission is already held; otherwise it leaves the retry to
     * onRequestPermissionsResult. If the file cannot be created, the error is printed and the
     * camera does not open.
     */
    private fun sendCameraIntent() {
        if (requestMarshmallowPermissionCamera()) {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            var file: File? = null
            try {
                file = createImageFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (file != null) {
                // The authority must match a FileProvider declared in the app manifest; otherwise
                // getUriForFile throws IllegalArgumentException. The content URI lets the camera
                // app write into this app's file.
                val photoURI = FileProvider.getUriForFile(this,
                        "com.example.android.fileprovider", file)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, PICK_FROM_CAMERA)
            }
        }
    }

    /**
     * Serves both fresh picks and restored state. A null or empty URI, or a parentView that was
     * never set, changes nothing. Otherwise it shows the image, records it in the holder's slot,
     * switches the holder to its filled state and re-checks the register button.
     */
    private fun putImageInPlaceholder(imageURI:String?) {
        if (imageURI != null && !imageURI.isEmpty() && this::parentView.isInitialized) {
            val requestOptions = RequestOptions().fitCenter().centerCrop()
            val image =parentView.getChildAt(0) as ImageView
            Glide.with(this).load(imageURI).apply(requestOptions).into(image)
            if(getPositionOfImage(parentView)!= null) {
                val pos = getPositionOfImage(parentView)!!
                imageArray[pos] = imageURI
            }
            parentView.getChildAt(1).visibility = View.INVISIBLE
            parentView.getChildAt(2).visibility = View.VISIBLE
            parentView.getChildAt(2).setOnClickListener(closeClickListener)
            verifyRegisterBtn()
        }
    }

    /**
     * Only ever activates the button. Deactivation happens in the close listener and at the start
     * of an upload batch. For example, with the profile filled but the selfie empty, the button
     * keeps its current state.
     */
    private fun verifyRegisterBtn(){
        val ll_profile = findViewById<View>(R.id.frame_image_profile) as ViewGroup
        val ll_selfie = findViewById<View>(R.id.verify_by_selfie) as ViewGroup
        if (ll_profile.getChildAt(1).visibility == View.INVISIBLE &&
                ll_selfie.getChildAt(1).visibility == View.INVISIBLE) {
            registerBtn.setBackgroundResource(R.drawable.orangebtn)
            registerBtn.isActivated = true
        }
    }

    /**
     * userInfo is stored only once it has loaded. The slot array is always stored, so picks
     * survive recreation.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        if(outState!=null) {
            if (::userInfo.isInitialized) outState.putParcelable(USER, userInfo)
            outState.putStringArray(PICTURES,imageArray)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        if(savedInstanceState!=null){
            // The user object comes from the saved state here, when it had loaded, rather than
            // from a new database read.
            if (savedInstanceState.containsKey(USER)) userInfo = savedInstanceState.getParcelable(USER) as PriraLiaUser
            // Stored pictures are applied first and picked ones after, so a picked image replaces
            // the stored one in the same holder, because Glide's later load into a view replaces
            // the earlier one.
            imageArray = savedInstanceState.getStringArray(PICTURES)
            if (::userInfo.isInitialized) setUserInfoFields()
            if(!imageArray.isNullOrEmpty()){
                for (i in 0 until imageArray.size){
                    // "null" marks a slot without a picked image
                    if(getImageParentFromPosition(i)!=null && imageArray[i] != "null") {
                        val imageParent = getImageParentFromPosition(i)!!
                        // putImageInPlaceholder reads its target from parentView, so it is pointed
                        // at each restored holder in turn, and after the loop it stays on the last
                        // one.
                        parentView = findViewById<View>(imageParent) as ViewGroup
                        putImageInPlaceholder(imageArray.get(i))
                    }
                }
            }
        }

    }

    /**
     * Request codes that route results in onRequestPermissionsResult and onActivityResult, plus
     * the keys for the saved-state bundle.
     */
    companion object {
        const val TAG = "UploadImage"
        const val PERMISSION_REQUEST_CAMERA = 0
        const val PERMISSION_REQUEST_GALLERY = 12
        const val PICK_FROM_GALLERY = 125
        const val PICK_FROM_CAMERA = 532
        const val COMPRESSED_PERCENT_OF_IMAGE = 90
        const val USER = "user"
        const val PICTURES = "pictures"
    }
}

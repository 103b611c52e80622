/*
 * Shows a user's avatar in a dialog, loading it from linkToAvatar with Glide, or a placeholder
 * picture when there is no link.
 */
package com.priralia.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.priralia.R
import com.priralia.util.ScreenDensityUtil

class ProfileImageDialog(context: Context,
                         val linkToAvatar: String?): Dialog(context, R.style.DialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_profile_view)

        val imgUserAvatar: ImageView = findViewById(R.id.img_user_avatar)
        val densityUtil = ScreenDensityUtil(context)

        // TextUtils.isEmpty treats both null and an empty string as no link, so Uri.parse never
        // receives null here.
        if (!TextUtils.isEmpty(linkToAvatar)) {
            // The image is sized to the full display width and half its height, e.g. 1080 × 960 on
            // a 1080 × 1920 screen; if the load fails, the app icon is shown instead.
            Glide.with(imgUserAvatar)
                    .load(Uri.parse(linkToAvatar))
                    .apply(RequestOptions().error(R.drawable.priralia_icon_big)
                            .override(densityUtil.getDisplayWidth(), densityUtil.getDisplayHeight() / 2))
                    .into(imgUserAvatar)
        } else {
            // Both minimums use the same dialog_profile_height dimension, which gives the
            // placeholder a square area.
            imgUserAvatar.minimumHeight = context.resources.getDimension(R.dimen.dialog_profile_height).toInt()
            imgUserAvatar.minimumWidth = context.resources.getDimension(R.dimen.dialog_profile_height).toInt()
            imgUserAvatar.setImageDrawable(context.resources.getDrawable(R.drawable.privacy_picture_logo))
        }
    }
}

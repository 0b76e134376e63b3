/*
 * Exposes one shared instance that forwards image requests to the global ImageLoader.
 */
package com.ss.common

import android.widget.ImageView

import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

/**
 * Universal Image Loader, set up on first use from the view's context.
 */
class WrapImageLoader private constructor() {

    fun displayImage(url: String, view: ImageView) {
        val loader = ImageLoader.getInstance()
        // The loader must be initialised before use. The first call does this with default
        // settings from the application context, and later calls skip the step.
        if (!loader.isInited) {
            loader.init(ImageLoaderConfiguration.createDefault(view.context.applicationContext))
        }
        loader.displayImage(url, view)
    }

    companion object {
        private val instance = WrapImageLoader()

        fun getInstance() = instance
    }
}

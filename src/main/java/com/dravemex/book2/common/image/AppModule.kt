/*
 * Subclasses Glide's AppGlideModule without overriding any of its configuration.
 */
package com.dravemex.book2.common.image

import com.bumptech.glide.module.AppGlideModule

class AppModule : AppGlideModule()

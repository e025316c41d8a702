/*
 * Maps the current theme state to drawable IDs, color resource IDs, resolved color ints, drawables
 * and rasterized bitmaps for the player's screens. Every method reads CurrentTheme.isLightTheme,
 * CurrentTheme.isFavoriteIconStar or both at the moment it is called and caches nothing. A caller
 * that stores a returned ID, color or bitmap must therefore call again after either flag changes
 * to get the other variant. Methods without a Context return raw resource IDs for the caller to
 * load. Methods with a Context resolve the value themselves, and the two radio wheel methods
 * render six frames each through a shared rasterizing helper.
 */
package com.motorola.fmplayer.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.TypedValue

import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.motorola.fmplayer.CurrentTheme
import com.motorola.fmplayer.R

import kotlin.jvm.JvmStatic

object ThemeResources {
    /**
     * Only the star/heart flag is read, so the tab shows the same icon in light and dark themes.
     */
    @DrawableRes fun getTabFavoriteResource(): Int {
        return if (CurrentTheme.isFavoriteIconStar) {
            R.drawable.ic_star_filled_selected_24px
        } else {
            R.drawable.ic_favorite_black
        }
    }

    /**
     * The two flags pick one of four animated drawables: the light theme takes the plain name and
     * the dark theme the _dark name. For example, dark theme with the star icon gives
     * fav_star_animation_dark here and unfav_star_animation_dark from
     * getFavoriteAnimationOffResource.
     */
    @DrawableRes fun getFavoriteAnimationOnResource(): Int {
        return if (CurrentTheme.isLightTheme) {
            if (CurrentTheme.isFavoriteIconStar) {
                R.drawable.fav_star_animation
            } else {
                R.drawable.fav_heart_animation
            }
        } else {
            if (CurrentTheme.isFavoriteIconStar) {
                R.drawable.fav_star_animation_dark
            } else {
                R.drawable.fav_heart_animation_dark
            }
        }
    }

    /**
     * Makes the same four-way choice as getFavoriteAnimationOnResource, so an on/off pair matches
     * in shape and theme as long as neither flag changes between the two calls.
     */
    @DrawableRes fun getFavoriteAnimationOffResource(): Int {
        return if (CurrentTheme.isLightTheme) {
            if (CurrentTheme.isFavoriteIconStar) {
                R.drawable.unfav_star_animation
            } else {
                R.drawable.unfav_heart_animation
            }
        } else {
            if (CurrentTheme.isFavoriteIconStar) {
                R.drawable.unfav_star_animation_dark
            } else {
                R.drawable.unfav_heart_animation_dark
            }
        }
    }

    /**
     * Filled shape for the favorite state, chosen by both flags; getNonFavoriteResource returns
     * the matching outline, so a view that toggles between them should query both under the same
     * theme state.
     */
    @DrawableRes fun getFavoriteResource(): Int {
        return if (CurrentTheme.isLightTheme) {
            if (CurrentTheme.isFavoriteIconStar) {
                R.drawable.fav_star_filled
            } else {
                R.drawable.fav_heart_filled
            }
        } else {
            if (CurrentTheme.isFavoriteIconStar) {
                R.drawable.fav_star_filled_dark
            } else {
                R.drawable.fav_heart_filled_dark
            }
        }
    }

    @DrawableRes fun getNonFavoriteResource(): Int {
        return if (CurrentTheme.isLightTheme) {
            if (CurrentTheme.isFavoriteIconStar) {
                R.drawable.fav_star_outline
            } else {
                R.drawable.fav_heart_outline
            }
        } else {
            if (CurrentTheme.isFavoriteIconStar) {
                R.drawable.fav_star_outline_dark
            } else {
                R.drawable.fav_heart_outline_dark
            }
        }
    }

    /**
     * Large icon chosen only by the star/heart flag; the light/dark flag is not read.
     */
    @DrawableRes fun getNoFavoriteBigIconResource(): Int {
        return if (CurrentTheme.isFavoriteIconStar) {
            R.drawable.ic_big_star
        } else {
            R.drawable.ic_big_heart
        }
    }

    /**
     * Returns a color resource ID, not a resolved color, so the caller must resolve it. In the
     * dark theme it uses the four dp elevation background, while getRadioWheelBackground uses the
     * zero dp one.
     */
    @ColorRes fun getDrawerLayoutBackground(): Int {
        return if (CurrentTheme.isLightTheme) {
            R.color.background_primary
        } else {
            R.color.background_four_dp_elevation
        }
    }

    /**
     * Ripple background ID for the floating action button; only the light/dark flag matters.
     */
    @DrawableRes fun getFabBackgroundResource(): Int {
        return if (CurrentTheme.isLightTheme) {
            R.drawable.orange_ripple
        } else {
            R.drawable.orange_ripple_dark
        }
    }

    /**
     * Only the star/heart flag matters here.
     */
    @DrawableRes fun getPresetFabResource(): Int {
        return if (CurrentTheme.isFavoriteIconStar) {
            R.drawable.ic_manage_favorites_star
        } else {
            R.drawable.ic_manage_favorites_heart
        }
    }

    /**
     * Resolves the platform selectableItemBackground attribute against the context's own theme, so
     * the result follows that theme rather than CurrentTheme. Index 0 is the only attribute
     * requested. Because of also, getDrawable runs before recycle, so the TypedArray goes back to
     * the pool only after the drawable has been read. Returns null when the theme defines no
     * drawable for the attribute.
     */
    fun getDefaultRippleDrawable(context: Context): Drawable? {
        return context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
            .run {
                getDrawable(0).also { recycle() }
            }
    }

    /**
     * Unlike the ID methods, this one loads the ripple through the context, choosing the light or
     * _dark resource.
     */
    fun getBlueRipple(context: Context): Drawable? {
        return if (CurrentTheme.isLightTheme) {
            context.getDrawable(R.drawable.blue_ripple)
        } else {
            context.getDrawable(R.drawable.blue_ripple_dark)
        }
    }

    /**
     * Public entry for the radio wheel's favorite frames; all the work happens in
     * getFavoriteAnchorArray.
     */
    fun getRadioWheelFavAnimationResource(context: Context): Array<Bitmap?> {
        return getFavoriteAnchorArray(context)
    }

    /**
     * Builds a six-slot array in which index n holds the bitmap of anchor_n. There are four sets:
     * star light, star dark, heart light and heart dark. Both flags are read once, before any
     * drawable is loaded, so all six frames come from one set even if CurrentTheme changes during
     * the call. A slot stays null when ContextCompat.getDrawable yields no drawable, so callers
     * must handle null entries. Each call rasterizes six new bitmaps, so keeping the result avoids
     * repeating the work.
     */
    private fun getFavoriteAnchorArray(context: Context): Array<Bitmap?> {
        val favAnimationResource = arrayOfNulls<Bitmap>(6)
        val lightTheme = CurrentTheme.isLightTheme
        if (CurrentTheme.isFavoriteIconStar) {
            if (lightTheme) {
                favAnimationResource[0] = getBitmap(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_fav_star_anchor_0,
                    ),
                )
                favAnimationResource[1] = getBitmap(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_fav_star_anchor_1,
                    ),
                )
                favAnimationResource[2] = getBitmap(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_fav_star_anchor_2,
                    ),
                )
                favAnimationResource[3] = getBitmap(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_fav_star_anchor_3,
                    ),
                )
                favAnimationResource[4] = getBitmap(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_fav_star_anchor_4,
                    ),
                )
                favAnimationResource[5] = getBitmap(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_fav_star_anchor_5,
                    ),
                )
            } else {
                favAnimationResource[0] = getBitmap(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_fav_star_anchor_0_dark,
                    ),
                )
                favAnimationResource[1] = getBitmap(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_fav_star_anchor_1_dark,
                    ),
                )
                favAnimationResource[2] = getBitmap(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_fav_star_anchor_2_dark,
                    ),
                )
                favAnimationResource[3] = getBitmap(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_fav_star_anchor_3_dark,
                    ),
                )
                favAnimationResource[4] = getBitmap(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_fav_star_anchor_4_dark,
                    ),
                )
                favAnimationResource[5] = getBitmap(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_fav_star_anchor_5_dark,
                    ),
                )
            }
        } else if (lightTheme) {
            favAnimationResource[0] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fav_heart_anchor_0,
                ),
            )
            favAnimationResource[1] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fav_heart_anchor_1,
                ),
            )
            favAnimationResource[2] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fav_heart_anchor_2,
                ),
            )
            favAnimationResource[3] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fav_heart_anchor_3,
                ),
            )
            favAnimationResource[4] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fav_heart_anchor_4,
                ),
            )
            favAnimationResource[5] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fav_heart_anchor_5,
                ),
            )
        } else {
            favAnimationResource[0] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fav_heart_anchor_0_dark,
                ),
            )
            favAnimationResource[1] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fav_heart_anchor_1_dark,
                ),
            )
            favAnimationResource[2] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fav_heart_anchor_2_dark,
                ),
            )
            favAnimationResource[3] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fav_heart_anchor_3_dark,
                ),
            )
            favAnimationResource[4] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fav_heart_anchor_4_dark,
                ),
            )
            favAnimationResource[5] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fav_heart_anchor_5_dark,
                ),
            )
        }
        return favAnimationResource
    }

    /**
     * Rasterizes a drawable at its intrinsic size into a new ARGB_8888 bitmap, four bytes per
     * pixel. For example, a 24 by 24 intrinsic size gives a 24 by 24 bitmap of 2304 bytes.
     * setBounds spans the whole canvas, so the drawable fills the bitmap instead of drawing at
     * whatever bounds it had. The drawable must report a positive intrinsic width and height,
     * because Bitmap.createBitmap rejects zero or negative sizes. A null input returns null
     * without allocating anything.
     */
    private fun getBitmap(vectorDrawable: Drawable?): Bitmap? {
        vectorDrawable?.let {
            val bitmap = Bitmap.createBitmap(
                it.intrinsicWidth,
                it.intrinsicHeight,
                Bitmap.Config.ARGB_8888,
            )
            val canvas = Canvas(bitmap)
            it.setBounds(0, 0, canvas.width, canvas.height)
            it.draw(canvas)
            return bitmap
        }
        return null
    }

    /**
     * Uses the same six-frame layout as getFavoriteAnchorArray, with index n holding
     * station_anchor_n. Only the light/dark flag is read, so there are two sets instead of four. A
     * slot is null when its drawable cannot be loaded.
     */
    fun getRadioWheelStationAnimationResource(context: Context): Array<Bitmap?> {
        val favAnimationResource = arrayOfNulls<Bitmap>(6)
        if (CurrentTheme.isLightTheme) {
            favAnimationResource[0] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_station_anchor_0,
                ),
            )
            favAnimationResource[1] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_station_anchor_1,
                ),
            )
            favAnimationResource[2] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_station_anchor_2,
                ),
            )
            favAnimationResource[3] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_station_anchor_3,
                ),
            )
            favAnimationResource[4] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_station_anchor_4,
                ),
            )
            favAnimationResource[5] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_station_anchor_5,
                ),
            )
        } else {
            favAnimationResource[0] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_station_anchor_0_dark,
                ),
            )
            favAnimationResource[1] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_station_anchor_1_dark,
                ),
            )
            favAnimationResource[2] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_station_anchor_2_dark,
                ),
            )
            favAnimationResource[3] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_station_anchor_3_dark,
                ),
            )
            favAnimationResource[4] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_station_anchor_4_dark,
                ),
            )
            favAnimationResource[5] = getBitmap(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_station_anchor_5_dark,
                ),
            )
        }

        return favAnimationResource
    }

    /**
     * The color methods resolve through Resources.getColor with a null theme, so the value comes
     * from the color resource alone and not from the context's theme attributes.
     * CurrentTheme.isLightTheme decides between the plain resource and the _dark one.
     */
    @ColorInt fun getTabLayoutColorFilter(context: Context): Int {
        return if (CurrentTheme.isLightTheme) {
            context.resources.getColor(R.color.action_bar_imageview_color, null)
        } else {
            context.resources.getColor(R.color.action_bar_imageview_color_dark, null)
        }
    }

    /**
     * Same light-or-_dark pattern, applied to the action bar background colors instead of the
     * image view color.
     */
    @ColorInt fun getTabStripBackground(context: Context): Int {
        return if (CurrentTheme.isLightTheme) {
            context.resources.getColor(R.color.action_bar_background_color, null)
        } else {
            context.resources.getColor(R.color.action_bar_background_color_dark, null)
        }
    }

    /**
     * In the light theme this shares background_primary with getDrawerLayoutBackground, but it
     * returns a resolved color int, and in the dark theme it uses the zero dp elevation color.
     */
    @ColorInt fun getRadioWheelBackground(context: Context): Int {
        return if (CurrentTheme.isLightTheme) {
            context.resources.getColor(R.color.background_primary, null)
        } else {
            context.resources.getColor(R.color.background_zero_dp_elevation, null)
        }
    }

    /**
     * Returns the same accent/accent_dark pair as getProgressColor, getTuneListViewColorFilter,
     * getCountDownCompletedColor and getClockArrowColor. Editing the accent resources changes all
     * five. Because they are separate methods, any one of them can be given its own colors without
     * touching the others.
     */
    @ColorInt fun getRadioWheelArrowColor(context: Context): Int {
        return if (CurrentTheme.isLightTheme) {
            context.resources.getColor(R.color.accent, null)
        } else {
            context.resources.getColor(R.color.accent_dark, null)
        }
    }

    @ColorInt fun getRadioWheelTextColor(context: Context): Int {
        return if (CurrentTheme.isLightTheme) {
            context.resources.getColor(R.color.primary, null)
        } else {
            context.resources.getColor(R.color.primary_dark, null)
        }
    }

    @ColorInt fun getProgressColor(context: Context): Int {
        return if (CurrentTheme.isLightTheme) {
            context.resources.getColor(R.color.accent, null)
        } else {
            context.resources.getColor(R.color.accent_dark, null)
        }
    }

    @ColorInt fun getFavFrequencyBackground(context: Context): Int {
        return if (CurrentTheme.isLightTheme) {
            context.resources.getColor(R.color.fv_frequency_background_text_selected_color, null)
        } else {
            context.resources.getColor(
                R.color.fv_frequency_background_text_selected_color_dark,
                null,
            )
        }
    }

    /**
     * The theme chooses the light or _dark set, and enabled chooses the enabled or disabled color
     * within it. For example, dark theme with enabled false gives
     * fv_rdsname_text_disabled_color_dark.
     */
    @ColorInt fun getFavNameTextColor(context: Context, enabled: Boolean): Int {
        return if (CurrentTheme.isLightTheme) {
            if (enabled) {
                context.resources.getColor(R.color.fv_rdsname_text_enabled_color, null)
            } else {
                context.resources.getColor(R.color.fv_rdsname_text_disabled_color, null)
            }
        } else {
            if (enabled) {
                context.resources.getColor(R.color.fv_rdsname_text_enabled_color_dark, null)
            } else {
                context.resources.getColor(R.color.fv_rdsname_text_disabled_color_dark, null)
            }
        }
    }

    @ColorInt fun getTuneListViewColorFilter(context: Context): Int {
        return if (CurrentTheme.isLightTheme) {
            context.resources.getColor(R.color.accent, null)
        } else {
            context.resources.getColor(R.color.accent_dark, null)
        }
    }

    /**
     * right selects the right-hand or left-hand mono image, and the theme selects its light or
     * _dark version. getSBStereoResource makes the same choice among the stereo images, so an
     * indicator can swap between the two methods with the same right value.
     */
    @DrawableRes fun getSBMonoResource(right: Boolean): Int {
        return if (CurrentTheme.isLightTheme) {
            if (right) {
                R.drawable.ic_stereo_right_mono
            } else {
                R.drawable.ic_stereo_left_mono
            }
        } else {
            if (right) {
                R.drawable.ic_stereo_right_mono_dark
            } else {
                R.drawable.ic_stereo_left_mono_dark
            }
        }
    }

    /**
     * Text color matching the mono images above, switched only by the light/dark flag.
     */
    @ColorInt fun getSBMonoTextColor(context: Context): Int {
        return if (CurrentTheme.isLightTheme) {
            context.resources.getColor(R.color.now_playing_mono_text_color, null)
        } else {
            context.resources.getColor(R.color.now_playing_mono_text_color_dark, null)
        }
    }

    @DrawableRes fun getSBStereoResource(right: Boolean): Int {
        return if (CurrentTheme.isLightTheme) {
            if (right) {
                R.drawable.ic_stereo_right_stereo
            } else {
                R.drawable.ic_stereo_left_stereo
            }
        } else {
            if (right) {
                R.drawable.ic_stereo_right_stereo_dark
            } else {
                R.drawable.ic_stereo_left_stereo_dark
            }
        }
    }

    /**
     * isStereo picks the stereo or mono circle and the theme picks light or _dark, giving four
     * possible IDs.
     */
    @DrawableRes fun getStereoButtonCircle(isStereo: Boolean): Int {
        return if (CurrentTheme.isLightTheme) {
            if (isStereo) {
                R.drawable.stereo_btn_circle
            } else {
                R.drawable.mono_btn_circle
            }
        } else {
            if (isStereo) {
                R.drawable.stereo_btn_circle_dark
            } else {
                R.drawable.mono_btn_circle_dark
            }
        }
    }

    /**
     * Recording edit color; getPlayRecordingItemColorFilter follows the same light-or-_dark
     * pattern with the rec_play colors.
     */
    @ColorInt fun getRecordingInfoColorFilter(context: Context): Int {
        return if (CurrentTheme.isLightTheme) {
            context.resources.getColor(R.color.rec_edit_color, null)
        } else {
            context.resources.getColor(R.color.rec_edit_color_dark, null)
        }
    }

    @ColorInt fun getPlayRecordingItemColorFilter(context: Context): Int {
        return if (CurrentTheme.isLightTheme) {
            context.resources.getColor(R.color.rec_play_color, null)
        } else {
            context.resources.getColor(R.color.rec_play_color_dark, null)
        }
    }

    /**
     * The star/heart flag picks the icon family and enable picks the normal or _disabled version;
     * the light/dark flag is not read.
     */
    @DrawableRes fun getSeekModeIconResource(enable: Boolean): Int {
        return if (CurrentTheme.isFavoriteIconStar) {
            if (enable) R.drawable.ic_seek_mode_star else R.drawable.ic_seek_mode_star_disabled
        } else {
            if (enable) R.drawable.ic_seek_mode_heart else R.drawable.ic_seek_mode_heart_disabled
        }
    }

    @ColorInt fun getCountDownCompletedColor(context: Context): Int {
        return if (CurrentTheme.isLightTheme) {
            context.resources.getColor(R.color.accent, null)
        } else {
            context.resources.getColor(R.color.accent_dark, null)
        }
    }

    /**
     * Pairs with getCountDownCompletedColor, which uses the accent colors, while this method uses
     * the sleep_timer_remaining resources.
     */
    @ColorInt fun getCountDownRemainingColor(context: Context): Int {
        return if (CurrentTheme.isLightTheme) {
            context.resources.getColor(R.color.sleep_timer_remaining_color, null)
        } else {
            context.resources.getColor(R.color.sleep_timer_remaining_color_dark, null)
        }
    }

    @ColorInt fun getSleepTimerActivityTextColor(context: Context): Int {
        return if (CurrentTheme.isLightTheme) {
            context.resources.getColor(R.color.dialog_sleep_timer_min_color, null)
        } else {
            context.resources.getColor(R.color.dialog_sleep_timer_min_color_dark, null)
        }
    }

    @ColorInt fun getClockArrowColor(context: Context): Int {
        return if (CurrentTheme.isLightTheme) {
            context.resources.getColor(R.color.accent, null)
        } else {
            context.resources.getColor(R.color.accent_dark, null)
        }
    }

    /**
     * When routed is true, the routed color is chosen in both themes. Otherwise the light theme
     * uses device_menu_text_color and the dark theme uses disabled_device_menu_text_color_dark.
     */
    @ColorInt fun getPopupMenuDeviceTextColor(context: Context, routed: Boolean): Int {
        return if (CurrentTheme.isLightTheme) {
            if (routed) {
                context.resources.getColor(R.color.routed_device_menu_text_color, null)
            } else {
                context.resources.getColor(R.color.device_menu_text_color, null)
            }
        } else {
            if (routed) {
                context.resources.getColor(R.color.routed_device_menu_text_color_dark, null)
            } else {
                context.resources.getColor(R.color.disabled_device_menu_text_color_dark, null)
            }
        }
    }

    /**
     * start picks the start or stop image and the theme picks light or _dark; the favorite icon
     * flag is not read.
     */
    @DrawableRes fun getSleepTimerButtonResource(start: Boolean): Int {
        return if (CurrentTheme.isLightTheme) {
            if (start) R.drawable.ic_sleep_start else R.drawable.ic_sleep_stop
        } else {
            if (start) R.drawable.ic_sleep_start_dark else R.drawable.ic_sleep_stop_dark
        }
    }

    /**
     * Unlike the other color methods, this one ignores CurrentTheme and resolves attributes from
     * the context's theme: the app's colorPrimary when expanded, the platform textColorSecondary
     * when collapsed. resolveRefs is true, so references are followed to their final value, and
     * typedValue.data is returned whatever its type. If the attribute is missing, the fresh
     * TypedValue keeps data at 0, which reads as fully transparent black.
     */
    @ColorInt fun getVoiceCommandGroupTextColor(context: Context, isExpanded: Boolean): Int {
        val typedValue = TypedValue()
        return if (isExpanded) {
            context.theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
            typedValue.data
        } else {
            context.theme
                .resolveAttribute(android.R.attr.textColorSecondary, typedValue, true)
            typedValue.data
        }
    }

    /**
     * Gets a resource from theme.
     *
     * @param context is used to resolve theme attribute
     * @param resId is required for theme resolution
     * @return the data of the resolved attribute
     */
    @JvmStatic fun getResourceFromTheme(context: Context, @AttrRes resId: Int): Int {
        // A new TypedValue on each call keeps the method free of shared state. resolveRefs true
        // follows chained references, and when the attribute is absent from the theme, data stays
        // 0 and that 0 is returned.
        val value = TypedValue()
        context.theme.resolveAttribute(resId, value, true)
        return value.data
    }
}

package compat

import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat
import com.altatra.R

/** The bid total once it exceeds the balance. */
object OverLimitColor {
    fun resolve(resources: Resources): Int = ResourcesCompat.getColor(resources, R.color.error, null)
}

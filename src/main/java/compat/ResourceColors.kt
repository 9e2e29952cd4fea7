package compat

import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat
import com.altatra.R

/** The bid total while it is within the balance. */
object ResourceColors {
    fun totalPointsColor(resources: Resources): Int = ResourcesCompat.getColor(resources, R.color.blackPrimary, null)
}

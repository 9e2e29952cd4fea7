package support

import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat
import com.altatra.R

/** Text colours of the bet screens: the total within the balance, and the DP Motor chips. */
object ThemeColors {
    fun defaultTextColor(resources: Resources): Int = ResourcesCompat.getColor(resources, R.color.blackPrimary, null)
    fun dpMotorChipTextColor(resources: Resources): Int = ResourcesCompat.getColor(resources, R.color.blackPrimary, null)
}

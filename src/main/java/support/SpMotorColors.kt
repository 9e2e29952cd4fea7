package support

import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat
import com.altatra.R

/** Text on the SP Motor pana chips. */
object SpMotorColors {
    fun chipTextColor(resources: Resources): Int = ResourcesCompat.getColor(resources, R.color.blackPrimary, null)
}

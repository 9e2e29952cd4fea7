package util

import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat
import com.altatra.R

/** The theme's primary colour, which the Jodi screens give a total within the balance. */
object SetupWizardActivity {
    fun getThemeColorOnPrimary(resources: Resources): Int = ResourcesCompat.getColor(resources, R.color.primary, null)
}

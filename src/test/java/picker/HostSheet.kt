package picker

import androidx.appcompat.app.AppCompatActivity
import com.syrerex.shared.ui.ImagePickerBottomSheet
import org.robolectric.Robolectric

/** A host activity showing the image picker sheet, set up as the editor and home screen do. */
fun hostSheet(): Pair<AppCompatActivity, ImagePickerBottomSheet> {
    val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    val sheet = ImagePickerBottomSheet(activity, Robolectric.buildAttributeSet().build())
    activity.setContentView(sheet)
    return activity to sheet
}

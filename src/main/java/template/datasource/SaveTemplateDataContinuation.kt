/*
 * Persists a template by writing its preview and export bitmaps into the template directory,
 * saving its coded concepts, stamping timestamps and handing the copy to syncTemplate. Each step
 * is awaited in order, so the concept save and the sync both see the image path set earlier. The
 * copy is returned, and the passed template is left unmodified.
 */
package template.datasource

import android.graphics.Bitmap
import app.imageutil.saveJpg
import app.imageutil.savePng
import com.syrerex.application.AppSession
import com.syrerex.models.AspectRatio
import com.syrerex.models.ImageFormat
import com.syrerex.models.Template
import util.log.Logger
import java.io.File
import java.time.Instant

/**
 * Continuation for saveTemplateData
 */
class SaveTemplateDataContinuation(private val templateDS: LocalTemplateDataSource, private val template: Template, private val bitmap: Bitmap?, private val bitmapSD: Bitmap?) {

	suspend fun invoke(): Template {
		Logger.d("📂 Saving Template...")
		templateDS.ensureOnlyOneTemplateNotLogged(template.id).await()

		//Save Template Assets
		val cpTemplate = template.copy()

		// The SD aspect ratio is a quarter of the full size, so a size of 1080x1920 gives 270x480.
		cpTemplate.sdAspectRatio = AspectRatio(cpTemplate.size.width / 4, cpTemplate.size.height / 4)

		val templateDir = cpTemplate.getDirectory(templateDS.context)

		//Save preview bitmap
		bitmap?.let { bmp ->
			val previewBitmap = File(templateDir, "template.jpg")

			if (!previewBitmap.exists()) {
				previewBitmap.createNewFile()
			}

			// The preview is written at quality 70, while the export below uses saveJpg's default.
			previewBitmap.saveJpg(bmp, 70)

			cpTemplate.imagePath = previewBitmap.absolutePath
		}

		//Save export bitmap
		bitmapSD?.let { bmp ->
			val templateImage = File(templateDir, Template.getExportFileName())

			if (!templateImage.exists()) {
				templateImage.createNewFile()
			}

			when (AppSession.exportFormat()) {
				ImageFormat.JPG -> templateImage.saveJpg(bmp)
				ImageFormat.PNG -> templateImage.savePng(bmp)
			}
		}

		//Save coded concepts
		cpTemplate.codedConcepts = templateDS.conceptDataSource.saveCodedConcepts(cpTemplate).await()
		//Save template descriptor
		cpTemplate.localUpdatedAt = Instant.now().toString()
		// Keeps updatedAt from the already stored template if one exists, while localUpdatedAt
		// records this save.
		templateDS.fetchTemplate(cpTemplate.id).await()?.let {
			cpTemplate.updatedAt = it.updatedAt
		}

		templateDS.syncTemplate(cpTemplate).await()
		Logger.d("📂 Template saved ✅")

		return cpTemplate
	}

}

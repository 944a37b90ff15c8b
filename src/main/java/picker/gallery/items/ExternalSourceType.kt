package picker.gallery.items

/**
 * The sources outside the device gallery grid that the gallery tab offers as cells.
 */
enum class ExternalSourceType {
    CAMERA,
    GALLERY
}

package picker.gallery.items

/**
 * Where the image picker may take an image from: the device gallery, or the remote catalogues of
 * objects, overlays and backgrounds.
 */
enum class ImageSource {
    GALLERY,
    REMOTE_OBJECT,
    REMOTE_OVERLAY,
    REMOTE_BACKGROUND
}

package de.obberix.calvin.data

/**
 * Normalize the given [Rect] in relation to the given image [width]
 * and [height] to a scale of 0 to 1 (e.g. if image is [100 x 100], and this rect is at 10, 20 with size 30x40,
 * the result will be at 0.1, 0.2 with size 0.3x0.4
 */
fun Rect.normalize(width: Int, height: Int): Rect {
    // Left and width are divided by the image width, top and height by the image height.
    return Rect(
        left = left / width,
        top = top / height,
        width = this.width / width,
        height = this.height / height
    )
}

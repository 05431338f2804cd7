/*
 * Writes a 2000x1000 green PNG into one data source and queues a preview update and then a removal
 * for it in an ImagePreviews kept in a second data source. Both queued operations finish in the
 * background, so waitFor polls getPreviewOf every 50 ms for up to 20 s. The decoded preview must
 * have its shorter side at PREVIEW_SIZE and keep the 2:1 ratio. After the removal, getPreviewOf
 * must return null again.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews

import android.graphics.Color
import com.brilaro.wdg.IGraphics
import com.brilaro.wdg.Scale
import com.brilaro.wdg.UtilBitmap
import de.brilaro.wdg.android.AndroidGraphics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import std.datasource.DS
import std.datasource.DataSourcePool
import std.datasource.VFS
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.Path
import java.util.concurrent.TimeUnit

/**
 * The print selection keeps a small copy of each chosen photo in the project: queued updates store
 * it with its shorter side at the preview size, and a queued removal deletes it again.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePreviewsTest {

    /**
     * The rule sits on the property's getter, so JUnit finds it as a public rule.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun queuedUpdateStoresASmallCopyAndRemovalDeletesIt() {
        val photos = VFS.subDataSource("photos", tmp.newFolder("photos")).get()
        val big = AndroidGraphics.getInstance().createBitmap(2000, 1000).apply { eraseColor(Color.GREEN) }
        UtilBitmap.encodeBitmap(big, photos, Path.create("big.png"), IGraphics.IImageFormat.PNG, 100).assertOk()
        val photo = DS.get(photos, Path.create("big.png")).get().get(DTId::class.java).get()

        val project = VFS.subDataSource("project", tmp.newFolder("project")).get()
        val previews = ImagePreviews.create(project, Path.create("previews"))
        // Before any update is queued there is no preview of the photo.
        assertNull(previews.getPreviewOf(photo))

        previews.queuePreviewUpdate(DataSourcePool.create(photos), photo)
        // the preview shows while it is being written: wait until it decodes
        val bitmap = waitFor { previews.getPreviewOf(photo)?.decode(AndroidGraphics.getInstance(), Scale.none())?.takeIf { it.isOk }?.get() }
        // The shorter side of 1000 is scaled to PREVIEW_SIZE; for example a size of 200 gives a
        // 400x200 copy, ratio 2.
        assertEquals(ImagePreviews.PREVIEW_SIZE, minOf(bitmap.width, bitmap.height))
        assertEquals(2f, bitmap.width.toFloat() / bitmap.height, 0.01f)

        previews.queuePreviewRemoval(photo)
        // Mapping null to Unit and a present preview to null makes waitFor stop only once the
        // preview is gone.
        waitFor { if (previews.getPreviewOf(photo) == null) Unit else null }
    }

    /**
     * Returns the first non-null value of get, or fails with an AssertionError after 20 s.
     */
    private fun <T> waitFor(get: () -> T?): T {
        // nanoTime is used for the deadline because it is not moved by changes to the wall clock.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (System.nanoTime() < end) {
            get()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}

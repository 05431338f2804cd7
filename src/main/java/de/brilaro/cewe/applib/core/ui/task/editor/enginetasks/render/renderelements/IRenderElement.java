package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IRegion;

import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

import java.io.IOException;

import std.concurrent.TransferableLock;

/**
 * One object (area) of a page as the editor's renderer draws it: prepared (decoded, buffered) for
 * a scale in the background, then rendered, with its error and placeholder states, animations and
 * the swap of its content with another element.
 */
public interface IRenderElement
{
	String getId();

	/**
	 * Draws the element; true while it animates.
	 */
	boolean render(ICanvas canvas, float previewScale, RenderMode renderMode) throws Exception;

	void destroy();

	boolean isDestroyingOrDestroyed();

	boolean isDestroyed();

	void setRenderOrder(int renderOrder);

	int getRenderOrder();

	float getPreviewAspectRatio();

	void renderPreview(ICanvas canvas, float scale, float alpha, boolean drawPlaceholder);

	void setToError();

	void setToWarning();

	Throwable getError();

	void resetErrorAndWarning();

	boolean isError();

	boolean isWarning();

	void setForceDrawEmptyPlaceholder(boolean force);

	void setDrawEmptyPlaceholders(boolean draw);

	void setDrawEmptyBorders(boolean draw);

	void setForceDrawLoadingPlaceholder(boolean force);

	void setVisible(boolean visible);

	boolean isForceDrawLoadingPlaceholder();

	boolean isEmpty();

	void updateEntangledAreas();

	void setForceHighRes(boolean force);

	boolean isHighResReady(float scale);

	boolean isHighResNeeded(float scale);

	void renderHighRes(float scale) throws Exception;

	void resetAnimations();

	void setAnimationsEnabled(boolean enabled);

	void disableContentSetAnim();

	void enableCreateAnim();

	void disableContentRemAnim();

	void enableDestroyAnim();

	boolean isPreparing();

	TransferableLock getPreparationMetaLock();

	boolean isPrepareNeeded(float scale);

	void prepare(float scale, boolean recycleMode) throws IOException;

	boolean cancelPreparation();

	boolean tryLockPreparation();

	void lockPreparationInterruptibly() throws InterruptedException;

	void unlockPreparation();

	void lockPreparation();

	void setBorderSettingsPreview(BorderSettings borderSettings);

	boolean isRenderBufferTransparent();

	void setDrawingOnTop(DrawOnTopMode drawMode);

	void setSwapRenderElement(ISwapElement swapElement);

	void clearSwapRenderElement();

	ISwapElement getSwapRenderElement();

	void setExpensiveEffectsEnabled(boolean enabled);

	boolean getExpensiveEffectsEnabled();

	void setProjectOrientation(UtilWDYPPM.Orientation orientation);

	boolean isBufferInvalidateNeeded();

	void invalidateBuffer(float scale) throws Exception;

	/**
	 * Adds the element's outline to the canvas's clip with the operation.
	 */
	void addClipRect(ICanvas canvas, IRegion.Op operation);
}

// Stands in for the maker's Skia-based IGraphics (native skia library): every call goes to the
// replacement delegate the app sets, AndroidGraphics until then.
package com.brilaro.wdg.skia;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IColorMatrixColorFilter;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.PixelFormat;

import de.brilaro.wdg.android.AndroidGraphics;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import std.datasource.DSHandle;
import std.datasource.abstractions.dao.Id;

public class SkiaGraphics implements IGraphics {
	private static final SkiaGraphics INSTANCE = new SkiaGraphics();
	private static volatile IGraphics sDelegate;

	private SkiaGraphics() {
	}

	public static SkiaGraphics getInstance() {
		return INSTANCE;
	}

	public static void setReplacementDelegate(IGraphics delegate) {
		sDelegate = delegate;
	}

	private static IGraphics d() {
		IGraphics g = sDelegate;
		return g != null ? g : AndroidGraphics.getInstance();
	}

	@Override
	public IBitmap createBitmap(int width, int height) {
		return d().createBitmap(width, height);
	}

	@Override
	public IBitmap createBitmap(int width, int height, PixelFormat pixelFormat) {
		return d().createBitmap(width, height, pixelFormat);
	}

	@Override
	public IBitmap decodeFile(File pathName) throws DecodingException {
		return d().decodeFile(pathName);
	}

	@Override
	public IBitmap decodeStream(InputStream inputStream) {
		return d().decodeStream(inputStream);
	}

	@Override
	public IBitmap decodeStream(InputStream inputStream, ImageDecoderOptions opts) throws DecodingException {
		return d().decodeStream(inputStream, opts);
	}

	@Override
	public void encodeFile(IBitmap src, File file, IImageFormat format, int quality) throws EncodingException {
		d().encodeFile(src, file, format, quality);
	}

	@Override
	public void encodeStream(IBitmap src, OutputStream outputStream, IImageFormat format, int quality) throws EncodingException {
		d().encodeStream(src, outputStream, format, quality);
	}

	@Override
	public ICanvas createCanvas(IBitmap bitmap) {
		return d().createCanvas(bitmap);
	}

	@Override
	public IMatrix createMatrix() {
		return d().createMatrix();
	}

	@Override
	public IPaint createPaint() {
		return d().createPaint();
	}

	@Override
	public IPath createPath() {
		return d().createPath();
	}

	@Override
	public IColorMatrixColorFilter createColorMatrixColorFilter(float[] cmDefinition) {
		return d().createColorMatrixColorFilter(cmDefinition);
	}

	@Override
	public IXfermode createXfermode(IXfermode.Mode mode) {
		return d().createXfermode(mode);
	}

	@Override
	public IShader createLinearGradient(float x0, float y0, float x1, float y1, int color0, int color1, IShader.TileMode mode) {
		return d().createLinearGradient(x0, y0, x1, y1, color0, color1, mode);
	}

	@Override
	public IShader createRadialGradient(float x, float y, float radius, int centerColor, int edgeColor, IShader.TileMode mode) {
		return d().createRadialGradient(x, y, radius, centerColor, edgeColor, mode);
	}

	@Override
	public IShader createBitmapShader(IBitmap bitmap, IShader.TileMode tileX, IShader.TileMode tileY) {
		return d().createBitmapShader(bitmap, tileX, tileY);
	}

	@Override
	public void loadFFMPEGLibs() {
		d().loadFFMPEGLibs();
	}

	@Override
	public void virtualRelease(int xtl, int ytl) {
		d().virtualRelease(xtl, ytl);
	}

	@Override
	public void virtualAlloc(int xtl, int ytl) {
		d().virtualAlloc(xtl, ytl);
	}

	@Override
	public IBitmap meetImage(DSHandle dataSourceHandle, Id id, int width, int height) {
		return d().meetImage(dataSourceHandle, id, width, height);
	}

	@Override
	public IBitmap sliceImage(DSHandle dataSourceHandle, Id id, int width, int height) {
		return d().sliceImage(dataSourceHandle, id, width, height);
	}

	@Override
	public FontManager getFontManager() {
		return d().getFontManager();
	}
}

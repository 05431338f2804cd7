/*
 * Maps numeric design element ids to preview image URLs, which the HTTP base class then loads.
 * canHandle accepts any id that parses as an int. adaptUriForSize requests a preview sized to the
 * larger of the two requested dimensions, passes the headers through unchanged, and returns null
 * if the URL cannot be built.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.http_utils.Header;
import de.brilaro.uni_image.IOBinding;
import de.brilaro.uni_image.impl.HttpIOBinding;

import org.slf4j.LoggerFactory;

public class DLPDesignPreviewIOBinding extends HttpIOBinding {

	private DLCManager.DLP dlp;

	DLPDesignPreviewIOBinding(DLCManager.DLP dlp) {
		this.dlp = dlp;
	}

	@Override
	public boolean canHandle(String resId) {
		try {
			Integer.parseInt(resId);
			return true;
		} catch (NumberFormatException err) {
			LoggerFactory.getLogger(DLPDesignPreviewIOBinding.class).error("Unable to parse designElementId", err);
			return false;
		}
	}

	@Override
	public IOBinding.UriAndHeaders adaptUriForSize(String resId, float w, float h, Header... headers) {
		try {
			int id = Integer.parseInt(resId);

			// The size is the longer side, truncated: for w=300.5 and h=200 it is 300.
			DLCManager.DLP.DesignPreviewUrlByDesignElementId req = new DLCManager.DLP.DesignPreviewUrlByDesignElementId(id, (int) Math.max(w, h));
			String url = dlp.getDesignPreviewUrl(req);
			return new IOBinding.UriAndHeaders(url, headers);
		} catch (Throwable t) {
			LoggerFactory.getLogger(DLPDesignPreviewIOBinding.class).error("Unable to build design preview url.", t);
			return null;
		}
	}
}

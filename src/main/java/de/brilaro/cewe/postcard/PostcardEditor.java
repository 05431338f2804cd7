package de.brilaro.cewe.postcard;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.ppm.PostcardMarkupGenerator;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.xtci.model.Article;

import std.datasource.DataSourceTransaction;

/**
 * Edits a postcard's document: the picture side (ImageSide) and the address side (AddressSide:
 * the message on the left, on the right the stamp, the recipient's address and the sender line,
 * and the separator text along the middle), each of the article's size in 1/10 mm.
 */
public class PostcardEditor implements ModelEditor<ProjectDocumentPostcard> {

	static final float BLEED = 30;
	static final float SAFE = 50;
	public static final String SEPARATOR = "postcard_separator";
	public static final String SENDER = "postcard_sender";
	public static final String MESSAGE = "postcard_message";

	private final CWResourcesFactory mResources;
	private ProjectDocumentPostcard mDoc;

	private PostcardEditor(CWResourcesFactory resources, ProjectDocumentPostcard doc) {
		mResources = resources;
		mDoc = doc;
	}

	public static PostcardEditor edit(CWResourcesFactory resources, ProjectDocumentPostcard doc) {
		return new PostcardEditor(resources, doc);
	}

	/**
	 * A new postcard of the article with the photo areas on its picture and address side and the
	 * address side's texts, address and stamp.
	 */
	public static PostcardEditor create(CWResourcesFactory resources, int articleId, int imageSidePhotos, int addressSidePhotos) throws Exception {
		Article article = resources.getArticleProvider().getArticleById(articleId);
		if (article == null || article.getSize() == null) {
			throw new de.brilaro.cewe.xtci.EntityNotFoundException("no size for article " + articleId);
		}
		ProjectDocumentPostcard doc = new ProjectDocumentPostcard();
		doc.setArticleId(Integer.toString(articleId));
		float w = article.getSize().getWidth() * 10f;
		float h = article.getSize().getHeight() * 10f;
		PostcardEditor editor = new PostcardEditor(resources, doc);
		for (GroupId g : new GroupId[] {GroupId.ImageSide, GroupId.AddressSide}) {
			doc.addGroup(g);
			doc.putPlane(g, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, w, h)));
			doc.putPlane(g, PlaneType.SinglePageBleed, new Plane(new RectF(-BLEED, -BLEED, w + BLEED, h + BLEED)));
			doc.putPlane(g, PlaneType.SinglePageSafe, new Plane(new RectF(SAFE, SAFE, w - SAFE, h - SAFE)));
		}
		// the picture side: its photos side by side over the whole side
		for (int i = 0; i < imageSidePhotos; i++) {
			Area a = doc.addArea(GroupId.ImageSide, SubGroupId.USER(), AreaType.Image);
			a.set(new RectF(i == 0 ? -BLEED : i * w / imageSidePhotos, -BLEED, i == imageSidePhotos - 1 ? w + BLEED : (i + 1) * w / imageSidePhotos, h + BLEED));
		}
		// the address side: message and photos left, stamp, address and sender right
		float half = w / 2;
		float photoH = addressSidePhotos > 0 ? (h - 2 * SAFE) / 2 : 0;
		for (int i = 0; i < addressSidePhotos; i++) {
			float pw = (half - 2 * SAFE) / addressSidePhotos;
			Area a = doc.addArea(GroupId.AddressSide, SubGroupId.USER(), AreaType.Image);
			a.set(new RectF(SAFE + i * pw, SAFE, SAFE + (i + 1) * pw, SAFE + photoH));
		}
		doc.addArea(GroupId.AddressSide, SubGroupId.USER(), MESSAGE, AreaType.Html).set(new RectF(SAFE, SAFE + photoH, half - SAFE, h - SAFE));
		doc.addArea(GroupId.AddressSide, SubGroupId.ARTWORK_FOREGROUND(), UID.STAMP_USERAREA, AreaType.Image)
				.set(new RectF(w - SAFE - 250, SAFE, w - SAFE, SAFE + 300));
		Area address = doc.addArea(GroupId.AddressSide, SubGroupId.USER_FOREGROUND(), UID.ARTWORK_ADDRESS, AreaType.HtmlWithAddress);
		address.set(new RectF(half + SAFE, h / 2 - 100, w - SAFE, h - SAFE - 150));
		AreaHtmlWithAddress html = address.getAbstraction(AreaHtmlWithAddress.class);
		html.setAddress(getAddressExample(resources), PostcardMarkupGenerator.getPostcardMarkup(resources));
		html.setPlaceholderAddress(true);
		doc.addArea(GroupId.AddressSide, SubGroupId.USER_FOREGROUND(), SENDER, AreaType.Html).set(new RectF(half + SAFE, h - SAFE - 120, w - SAFE, h - SAFE));
		// the separator runs down the middle, turned by 90 degrees
		Area sep = doc.addArea(GroupId.AddressSide, SubGroupId.ARTWORK_FOREGROUND(), SEPARATOR, AreaType.Html);
		sep.set(new RectF(half - h / 2 + 2 * SAFE, h / 2 - 40, half + h / 2 - 2 * SAFE, h / 2 + 40));
		sep.setRotation(270);
		return editor;
	}

	public CWResourcesFactory getResources() {
		return mResources;
	}

	public ProjectDocumentPostcard getDocument() {
		return mDoc;
	}

	@Override
	public void setModel(ProjectDocumentPostcard model) {
		mDoc = model;
	}

	private void setText(String areaId, String text) {
		if (!mDoc.hasArea(areaId)) {
			throw new IllegalStateException("the postcard has no " + areaId);
		}
		AreaHtml html = mDoc.getArea(areaId).getAbstraction(AreaHtml.class);
		HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(html);
		editor.setText(text == null ? "" : text);
		html.setMarkup(editor.getMarkup());
	}

	/**
	 * Sets the text along the middle of the address side (e.g. "powered by ..."); written in the
	 * transaction of the project's data, in which the document is saved.
	 */
	public void setSeparator(String text, DataSourceTransaction transaction) {
		synchronized (mDoc) {
			setText(SEPARATOR, text);
		}
	}

	/**
	 * The text the sender line shows while it is empty.
	 */
	public void setEmptySenderPlaceholderText(String text) {
		synchronized (mDoc) {
			if (mDoc.hasArea(SENDER)) {
				mDoc.getArea(SENDER).getAbstraction(AreaHtml.class).setDefaultText(text);
			}
		}
	}

	/**
	 * The address shown until the user enters one: a made-up recipient in the country of the
	 * resources' locale.
	 */
	public static Address getAddressExample(CWResourcesFactory resources) {
		Address a = new Address();
		a.setFirstname("Jane");
		a.setLastname("Doe");
		a.setStreet("Sample Street");
		a.setHouseNumber("1");
		a.setZip("12345");
		a.setCity("Sampletown");
		a.setIsoCountry(resources.getLocale().getCountry());
		a.setCountry(resources.getLocale().getDisplayCountry());
		return a;
	}
}

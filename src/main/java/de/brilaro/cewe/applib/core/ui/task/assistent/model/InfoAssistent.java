/*
 * Holds the choices made in a product assistant, such as article id, category, cover, paper,
 * style, selected and cover photos, page settings and refinement, and the annotated fields make up
 * its serialized form. The two photo-per-page settings use -1 for not set, and
 * updatePhotobookPageSettings fills them from the article's photobook construction manual. A copy
 * constructor duplicates an instance for further editing.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent.model;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.wdyppm.v1.RefinementType;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.log.Log;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CDATAList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

@Root(name = "InfoAssistent")
public class InfoAssistent {
	@Attribute
	private String						designElementId;
	@Attribute
	private int							refinementAddonId;
	/**
	 * Defaults to -1 like the two photo-per-page values, but only those two are filled in by
	 * updatePhotobookPageSettings.
	 */
	@Attribute
	private int							numTotalPages				= -1;
	/**
	 * -1 means not set; updatePhotobookPageSettings replaces exactly -1 with the construction
	 * manual's maximum image count.
	 */
	@Attribute
	private int							maxPhotosPerPage			= -1;
	/**
	 * A float, yet compared with -1 like the int settings; -1 means not set and is replaced with
	 * the manual's default image count.
	 */
	@Attribute
	private float						defaultPhotosPerPage		= -1;
	@Attribute
	private RefinementType				refinementType				= RefinementType.NONE;

	@Attribute
	private int							idArticle;
	@Attribute
	private ArticleCategory				category;
	@Attribute
	private ArticleCategory				metaGroup;
	@Attribute
	private String						title;
	@Attribute
	private String						name;
	@Attribute
	private ArticleCover				cover;
	@Attribute
	private ArticlePaper				paper;
	@Attribute
	private String						style;
	@Attribute
	private boolean						emptyPages;

	@CDATAList(entry = "cover")
	private List<Id>					coverPhotos;

	@CDATAList(entry = "photo")
	private List<Id>					selectedPhotos;

	@Attribute
	private String						customDefaultStyle;

	/**
	 * The only field without a serialization annotation, so it lives just on this object and is
	 * handed on by the copy constructor.
	 */
	private ListenerOnFinishedAssistant	listenerOnFinishedAssistant;

	public InfoAssistent(){
		// just for simple serialization with reflection
	}

	public InfoAssistent(int idArticle) {
		this.idArticle = idArticle;
	}

	/**
	 * Both photo lists are copied into new ArrayLists, so adding or removing photos on the copy
	 * leaves the source's lists alone; the Id entries, the other objects and the listener stay
	 * shared.
	 */
	public InfoAssistent(InfoAssistent info) {
		category = info.category;
		metaGroup = info.metaGroup;
		idArticle = info.idArticle;
		title = info.title;
		name = info.name;
		cover = info.cover;
		paper = info.paper;
		style = info.style;
		emptyPages = info.emptyPages;
		defaultPhotosPerPage = info.defaultPhotosPerPage;
		coverPhotos = info.coverPhotos != null ? new ArrayList<Id>(info.coverPhotos) : null;
		numTotalPages = info.numTotalPages;
		maxPhotosPerPage = info.maxPhotosPerPage;
		selectedPhotos = info.selectedPhotos != null ? new ArrayList<Id>(info.selectedPhotos)
				: null;
		customDefaultStyle = info.customDefaultStyle;
		refinementType = info.refinementType;
		refinementAddonId = info.refinementAddonId;
		designElementId = info.designElementId;
		listenerOnFinishedAssistant = info.listenerOnFinishedAssistant;
	}

	public InfoAssistent(ArticleCategory category, ArticleCategory metaGroup) {
		this.category = category;
		this.metaGroup = metaGroup;
	}

	public String getCustomDefaultStyle() {
		return customDefaultStyle;
	}

	public void setCustomDefaultStyle(String customDefaultStyle) {
		this.customDefaultStyle = customDefaultStyle;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCover(ArticleCover cover) {
		this.cover = cover;
	}

	public void setPaper(ArticlePaper paper) {
		this.paper = paper;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public ArticleCategory getCategory() {
		return category;
	}

	public ArticleCategory getMetaGroup() {
		return metaGroup;
	}

	/**
	 * Unlike getTitle, never returns null: a missing name reads as an empty string.
	 */
	public String getName() {
		return name != null ? name : "";
	}

	public String getTitle() {
		return title;
	}

	public ArticleCover getCover() {
		return cover;
	}

	public ArticlePaper getPaper() {
		return paper;
	}

	public String getStyle() {
		return style;
	}

	public int getIdArticle() {
		return idArticle;
	}

	public void setIdArticle(int idArticle) {
		this.idArticle = idArticle;
	}

	public int getNumTotalPages() {
		return numTotalPages;
	}

	public void setNumTotalPages(int numTotalPages) {
		this.numTotalPages = numTotalPages;
	}

	public int getMaxPhotosPerPage() {
		return maxPhotosPerPage;
	}

	public int getRefinementId() {
		return refinementAddonId;
	}

	public void setRefinementId(int refinementAddonId) {
		this.refinementAddonId = refinementAddonId;
	}

	public RefinementType getRefinementType() {
		return refinementType;
	}

	public String getDesignElementId() {
		return designElementId;
	}

	public void setDesignElementId(String designElementId) {
		this.designElementId = designElementId;
	}

	public void setRefinementType(RefinementType refinementType) {
		this.refinementType = refinementType;
	}

	public void setMaxPhotosPerPage(int maxPhotosPerPage) {
		this.maxPhotosPerPage = maxPhotosPerPage;
	}

	public float getDefaultPhotosPerPage() {
		return defaultPhotosPerPage;
	}

	public void setDefaultPhotosPerPage(float defaultPhotosPerPage) {
		this.defaultPhotosPerPage = defaultPhotosPerPage;
	}

	public List<Id> getSelectedPhotos() {
		return selectedPhotos;
	}

	/**
	 * Stores the given list itself, so later changes by the caller change this object's selection
	 * too.
	 */
	public void setSelectedPhotos(List<Id> selectedPhotos) {
		this.selectedPhotos = selectedPhotos;
	}

	public ListenerOnFinishedAssistant getListenerOnFinishedAssistant() {
		return listenerOnFinishedAssistant;
	}

	public void setListenerOnFinishedAssistant(ListenerOnFinishedAssistant listenerOnFinishedAssistant) {
		this.listenerOnFinishedAssistant = listenerOnFinishedAssistant;
	}

	public boolean getEmptyPages() {
		return emptyPages;
	}

	public void setEmptyPages(boolean emptyPages) {
		this.emptyPages = emptyPages;
	}

	public List<Id> getCoverPhotos() {
		return coverPhotos;
	}

	public void setCoverPhotos(List<Id> coverPhotos) {
		this.coverPhotos = coverPhotos;
	}

	/**
	 * Same as the two-argument form with force false, so values that are already set are kept.
	 */
	public boolean updatePhotobookPageSettings(Context ctx) throws InterruptedException,
																																					EntityNotFoundException {
		return updatePhotobookPageSettings(ctx, false);
	}

	public boolean updatePhotobookPageSettings(Context ctx, boolean force)
			throws InterruptedException,
							EntityNotFoundException {
		// An article id of zero or below cannot be looked up, so nothing changes and false is
		// returned.
		if (idArticle <= 0) {
			Log.d(InfoAssistent.class, "Unable to update page settings. [idArticle = "+idArticle+"]");
			return false;
		}
		// Without force, both values above -1 means no lookup at all; if only one of them is set,
		// the lookup still runs.
		if (!force && defaultPhotosPerPage > -1 && maxPhotosPerPage > -1) {
			Log.d(InfoAssistent.class, "Page settings already set. [defaultPhotosPerPage = "
																 + defaultPhotosPerPage
																 + ", maxPhotosPerPage = "
																 + maxPhotosPerPage
																 + "]");
			return false;
		}
		// An exception thrown here leaves both fields as they were, since they are assigned only
		// afterwards.
		ConstructionManualPhotobook cmpb = AbsApplicationCewe.getCeweResources(ctx).getConstructionManualsProvider().getConstructionManualPhotobook(idArticle);
		// Each value is replaced only when forced or exactly -1; for example default 3 and max -1
		// without force keeps 3, takes the manual's maximum and returns true.
		if (force || defaultPhotosPerPage == -1) {
			defaultPhotosPerPage = cmpb.getDesign().getAssistent().getImagesPerPage().getDefaultImages();
		}
		if (force || maxPhotosPerPage == -1) {
			maxPhotosPerPage = cmpb.getDesign().getAssistent().getImagesPerPage().getMaxImages();
		}
		return true;
	}

	/**
	 * Callback given a Context when the assistant finishes; this class stores and copies it but
	 * never calls it.
	 */
	public interface ListenerOnFinishedAssistant {
		public void onFinish(Context ctx);
	}

}

/*
 * Holds the choices of a wall decoration flow in plain mutable fields. Every field starts null
 * except the material passed in. The choose views write aspect, size with its article id, and
 * wallholder into one shared instance as the user taps. clone gives an independent copy of all six
 * fields, and equals and hashCode compare all six.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.core.lang.Objects;

/**
 * The choices made so far for a wall decoration (or panorama print): material, paper, aspect,
 * size, the article they name and the wallholder (an addon article) going with it.
 */
public class WallDecoSelection implements Cloneable {

    private ArticleCategory mMaterial;
    private ArticlePaper mPaper;
    private ArticleCategory mAspect;
    private ArticleCategory mSize;
    /**
     * The id of the article chosen with the size; it stays null until set.
     */
    private Integer mArticleId;
    /**
     * The addon id of the wallholder; null means none as well as not yet chosen.
     */
    private Integer mWallholder;

    /**
     * @param material the material chosen already, or null
     */
    public WallDecoSelection(ArticleCategory material) {
        mMaterial = material;
    }

    public ArticleCategory getMaterial() {
        return mMaterial;
    }

    public void setMaterial(ArticleCategory material) {
        mMaterial = material;
    }

    public ArticlePaper getPaper() {
        return mPaper;
    }

    public void setPaper(ArticlePaper paper) {
        mPaper = paper;
    }

    public ArticleCategory getAspect() {
        return mAspect;
    }

    public void setAspect(ArticleCategory aspect) {
        mAspect = aspect;
    }

    public ArticleCategory getSize() {
        return mSize;
    }

    public void setSize(ArticleCategory size) {
        mSize = size;
    }

    public Integer getArticleId() {
        return mArticleId;
    }

    public void setArticleId(Integer articleId) {
        mArticleId = articleId;
    }

    public Integer getWallholder() {
        return mWallholder;
    }

    public void setWallholder(Integer wallholder) {
        mWallholder = wallholder;
    }

    @Override
    public WallDecoSelection clone() {
        // The constructor sets only the material, so every other field is copied by hand; any new
        // field must be copied here as well.
        WallDecoSelection copy = new WallDecoSelection(mMaterial);
        copy.mPaper = mPaper;
        copy.mAspect = mAspect;
        copy.mSize = mSize;
        copy.mArticleId = mArticleId;
        copy.mWallholder = mWallholder;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WallDecoSelection)) return false;
        WallDecoSelection that = (WallDecoSelection) o;
        // Enum fields are compared by identity. The Integer ids go through Objects.equals rather
        // than ==, because two equal boxed values can be distinct objects.
        return mMaterial == that.mMaterial && mPaper == that.mPaper && mAspect == that.mAspect && mSize == that.mSize
                && Objects.equals(mArticleId, that.mArticleId) && Objects.equals(mWallholder, that.mWallholder);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal selections hash alike;
        // java.util.Objects.hash accepts null fields.
        return java.util.Objects.hash(mMaterial, mPaper, mAspect, mSize, mArticleId, mWallholder);
    }
}

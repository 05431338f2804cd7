/*
 * Serializable value holder for a filter tab: a description, background and text colours, and a
 * tag string for the request. equals and hashCode use all four fields, comparing the two strings
 * null-safely, so tabs built from the same values match in hash-based collections.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import java.io.Serializable;

public class FilterTab implements Serializable{

    private String mDescription;
    private int mBackgroundColor;
    private int mTextColor;
    private String mFilterTagForRequest;

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public String getFilterTagForRequest() {
        return mFilterTagForRequest;
    }

    public void setFilterTagForRequest(String filterTagForRequest) {
        mFilterTagForRequest = filterTagForRequest;
    }

    @Override
    public boolean equals(Object obj) {

        if(this == obj){
            return true;
        }

        // instanceof also rejects null, and it lets a subclass instance compare equal to a
        // FilterTab.
        if(!(obj instanceof FilterTab)){
            return false;
        }

        final FilterTab otherFilterTab = (FilterTab) obj;

        if(this.mTextColor != otherFilterTab.mTextColor){
            return false;
        }

        if(this.mBackgroundColor != otherFilterTab.mBackgroundColor){
            return false;
        }

        // Two null descriptions count as equal, while null against non-null does not; the tag
        // below follows the same rule.
        if(mDescription != null ? !mDescription.equals(otherFilterTab.mDescription) : otherFilterTab.mDescription != null){
            return false;
        }

        if(mFilterTagForRequest != null ? !mFilterTagForRequest.equals(otherFilterTab.mFilterTagForRequest) : otherFilterTab.mFilterTagForRequest != null){
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, with a null string adding 0, so equal tabs always
        // get equal hashes.
        int result = mDescription != null ? mDescription.hashCode() : 0;
        result = 31 * result + mBackgroundColor;
        result = 31 * result + mTextColor;
        result = 31 * result + (mFilterTagForRequest != null ? mFilterTagForRequest.hashCode() : 0);
        return result;
    }
}

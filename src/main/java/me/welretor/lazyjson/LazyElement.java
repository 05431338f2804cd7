/*
 * Shared base for lazily parsed JSON objects and arrays that point into a character buffer through
 * a root node. length counts children once and caches the count. toString either copies the
 * element's original text out of the buffer or reserializes it when the node is dirty. equals
 * compares two elements of the same type value by value, recursing into nested objects and arrays.
 */
package me.welretor.lazyjson;

public abstract class LazyElement {
    /**
     * -1 means not counted yet; length() fills it on first use.
     */
    private int length=-1;
    /**
     * The no-argument constructor leaves this null, so length and toString need it set before they
     * are called.
     */
    protected LazyNode root;

    protected LazyElement(LazyNode root) {
        this.root = root;
    }

    protected LazyElement() throws LazyException {

    }

    protected abstract String serializeElementToString();

    public abstract LazyType getType();

    public int length() {
        // An element with no child node has length 0, and the cache is left untouched.
        if(root.child==null){
            return 0;
        }
        if(length>-1){
            return length;
        }
        // Counts children once and stores the result; later calls return the cached value.
        return length = root.getChildCount();
    }

    @Override
    public String toString() {
        // When the node is marked dirty, the text is rebuilt by the subclass serializer instead of
        // copied.
        if(root.isDirty()){
            return serializeElementToString();
        }
        // Copies the source text with endIndex exclusive: startIndex 4 and endIndex 9 give the 5
        // characters at positions 4 to 8.
        return new String(root.cbuf,root.startIndex,root.endIndex-root.startIndex);
    }

    private boolean equalObjects(LazyObject o1,LazyObject o2){
        // With equal lengths, finding every key of o1 in o2 also covers all of o2's keys, provided
        // keys are unique.
        if(o1.length()!=o2.length()){
            return false;
        }
        for(String key : o1.keySet()){
            if(!o2.has(key)){
                return false;
            }
            LazyType t = o1.getType(key);
            if(t!=o2.getType(key)){
                return false;
            }else{
                // Values are compared by type. Nested objects and arrays go through equals again,
                // so the comparison recurses through the whole tree. A type with no case here
                // counts as equal once both types match.
                switch (t){
                    case BOOLEAN:
                        if(o1.getBoolean(key)!=o2.getBoolean(key)){
                            return false;
                        }
                        break;
                    case INTEGER:
                        if(o1.getLong(key)!=o2.getLong(key)){
                            return false;
                        }
                        break;
                    case FLOAT:
                        if(o1.getDouble(key)!=o2.getDouble(key)){
                            return false;
                        }
                        break;
                    case STRING:
                        if(!o1.getString(key).equals(o2.getString(key))){
                            return false;
                        }
                        break;
                    case OBJECT:
                        if(!o1.getJSONObject(key).equals(o2.getJSONObject(key))){
                            return false;
                        }
                        break;
                    case ARRAY:
                        if(!o1.getJSONArray(key).equals(o2.getJSONArray(key))){
                            return false;
                        }
                        break;
                }
            }
        }
        return true;

    }

    /**
     * Elements are compared pairwise by position, so the same values in a different order are
     * unequal.
     */
    private boolean equalArrays(LazyArray a1,LazyArray a2){
        if(a1.length()!=a2.length()){
            return false;
        }
        for(int i=0;i<this.length();i++){
            LazyType t = a1.getType(i);
            if(t!=a2.getType(i)){
                return false;
            }else{
                switch (t){
                    case BOOLEAN:
                        if(a1.getBoolean(i)!=a2.getBoolean(i)){
                            return false;
                        }
                        break;
                    case INTEGER:
                        if(a1.getLong(i)!=a2.getLong(i)){
                            return false;
                        }
                        break;
                    case FLOAT:
                        if(a1.getDouble(i)!=a2.getDouble(i)){
                            return false;
                        }
                        break;
                    case STRING:
                        if(!a1.getString(i).equals(a2.getString(i))){
                            return false;
                        }
                        break;
                    case OBJECT:
                        if(!a1.getJSONObject(i).equals(a2.getJSONObject(i))){
                            return false;
                        }
                        break;
                    case ARRAY:
                        if(!a1.getJSONArray(i).equals(a2.getJSONArray(i))){
                            return false;
                        }
                        break;
                }
            }
        }
        return true;

    }

    @Override
    public boolean equals(Object other) {
        if(!(other instanceof LazyElement)){
            return false;
        }
        LazyElement element = (LazyElement)other;
        // Elements of different types never compare equal.
        if(element.getType()!=this.getType()){
            return false;
        }
        // Any element whose type is not OBJECT is cast and compared as a LazyArray.
        if(this.getType()==LazyType.OBJECT){
            return equalObjects((LazyObject)this,(LazyObject)element);
        }else{
            return equalArrays((LazyArray)this,(LazyArray)element);
        }
    }
}

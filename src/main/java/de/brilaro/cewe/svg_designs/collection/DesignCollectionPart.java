package de.brilaro.cewe.svg_designs.collection;

import de.brilaro.cewe.svg_designs.elements.DesignDocument;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import std.Optional;

/**
 * Holds one @{@link DesignVariant}.
 * Also, if user wants to vary one design for one specific fotobook, all of these variations are held here
 */
public class DesignCollectionPart {

    private final DesignVariant variant;
    /**
     * holds alternated versions of one concrete design variant
     */
    private final List<DesignDocument> alternatives;

    public DesignCollectionPart(DesignVariant variant) {
        this.variant = variant;
        alternatives = new LinkedList<>();
    }

    /**
     * pulls last document element of @{@link #alternatives} to the first position and therefor defines the default
     */
    public void setDefaultFirst() {
        // Moves the last alternative to index 0; for example, [a, b, c] becomes [c, a, b]. It
        // throws on an empty list.
        DesignDocument temp = alternatives.get(alternatives.size() - 1);
        alternatives.remove(alternatives.size() - 1);
        alternatives.add(0, temp);
    }

    public void addAlternative(DesignDocument document){
        alternatives.add(document);
    }

    public DesignVariant getVariant() {
        return variant;
    }

    /**
     * Returns the live list, and the factory adds documents to it directly.
     */
    public List<DesignDocument> getAlternatives() {
        return alternatives;
    }

    public Optional<DesignDocument> getDefault() {
        if (alternatives.size() == 0)
            return Optional.none();
        return Optional.some(alternatives.get(0));
    }


    /**
     * sorts the alternatives part according to their amount of image-placeholder (lowest first)
     */
    public void sort() {
        // Collections.sort is stable, so documents with equal counts keep their order. A default
        // at index 0 can still move.
        Collections.sort(alternatives, (d1, d2) -> Integer.compare(d1.getImagePlaceholderCount(), d2.getImagePlaceholderCount()));
    }
}

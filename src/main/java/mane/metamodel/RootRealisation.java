/*
 * A Realisation that also carries the realisation types allowed under it, taken at construction
 * from the valid concept registered for the parent's type.
 */
package mane.metamodel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * @navassoc - - - Realisation
 */
public class RootRealisation extends Realisation {

    private Set<Realisation> validRealisationTypes;

    public RootRealisation(String type, String data, Concept parent) {
        super(type, data, parent);
        setValRealTypAccordingToValConcept();
    }

    public boolean validRealisationTypesContain(String type) {
        Iterator<Realisation> i = getValidRealisationTypes().iterator();
        while (i.hasNext()) {
            Realisation r = i.next();
            // Matches on the type string only; the data of the stored realisations is ignored.
            if (r.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public Set<Realisation> getValidRealisationTypes() {
        if (validRealisationTypes == null) {
            validRealisationTypes = new HashSet<Realisation>();
        }
        return validRealisationTypes;
    }

    /**
     * Looks for a RootRealisation of the same type among the valid concept's realisations and
     * shares that instance's set by reference; if several match, the last one iterated wins, and
     * if none matches the set is created empty on first access.
     */
    protected void setValRealTypAccordingToValConcept() {
        Concept c = getParent().getMmManager().getValidConcept(getParent().getType());
        Iterator<Realisation> rIt = c.getValidRealisations().iterator();
        while (rIt.hasNext()) {
            Realisation r = rIt.next();
            if (r instanceof RootRealisation) {
                if (r.getType().equals(this.getType())) {
                    validRealisationTypes = ((RootRealisation) r).getValidRealisationTypes();
                }
            }
        }
    }
}

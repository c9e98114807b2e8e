/*
 * Holds a typed data string belonging to a parent Concept, optionally mirrored by a topic-map
 * Occurrence that setData keeps in step. Switching universal on removes copies of that occurrence
 * from the parent's topic and clears its scope. Switching it off places the occurrence in the
 * mapper's M0 scope.
 */
package mane.metamodel;

import ce.tm4scholion.tm.Occurrence;
import ce.tm4scholion.tm.Topic;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * @navassoc - - - Occurrence
 * @depend - - - ce.tm4scholion.tm.Occurrence
 */
public class Realisation {

    private String type;
    private String data;
    private Concept parent;

    /**
     * Topic-map occurrence mirroring this realisation; until setTmRep gives it a value, setData
     * and setUniversal only change the local fields.
     */
    private Occurrence tmRep;
    private boolean universal;

    public Realisation(String type, String data, Concept parent) {
        this.type = type;
        this.data = data;
        this.parent = parent;
        universal = false;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        // The occurrence is updated along with the field so the topic map and the local data stay
        // equal.
        if (tmRep != null) {
            tmRep.setValue(data);
        }
        this.data = data;
    }

    public Concept getParent() {
        return parent;
    }

    public Occurrence getTmRep() {
        return tmRep;
    }

    protected void setTmRep(Occurrence tmRep) {
        this.tmRep = tmRep;
    }

    public boolean isUniversal() {
        return universal;
    }

    public void setUniversal(boolean universal) {
        // A call with the current value returns early, so neither the duplicate removal nor the
        // scope change runs twice.
        if (this.universal == universal) {
            return;
        }

        if (tmRep != null && universal == true) {
            Topic t = getParent().getTmRep();
            // With one occurrence or none on the parent topic there is no copy to remove.
            if (t.getOccurrences().size() > 1) {
                // collect occurrences equal to tmRep and drop the duplicates
                Set<Occurrence> oFound = new HashSet<Occurrence>();
                Iterator<Occurrence> i = t.getOccurrences().iterator();
                while (i.hasNext()) {
                    Occurrence curO = i.next();

                    // An occurrence counts as a copy only if its type, value and data type all
                    // equal those of tmRep; tmRep itself also matches and is skipped below.
                    if (curO.getType().equals(tmRep.getType())) {
                        if (curO.getValue().equals(tmRep.getValue())) {
                            if (curO.getDataType().equals(tmRep.getDataType())) {
                                oFound.add(curO);
                            }
                        }
                    }
                }

                // Removal runs over the collected set, so the topic's occurrence collection is not
                // changed while the first loop iterates it.
                Iterator<Occurrence> oI = oFound.iterator();
                while (oI.hasNext()) {
                    Occurrence curO = oI.next();
                    if (curO != tmRep) {
                        // A copy is taken out of its scope's contents when both exist, and then
                        // removed from the topic.
                        if (curO.getScope() != null && curO.getScope().getContents() != null) {
                            curO.getScope().getContents().remove(curO);
                        }
                        t.removeOccurrence(curO);
                    }
                }
            }
            tmRep.setScope(null);
        } else if (tmRep != null && universal == false) {
            tmRep.setScope(getParent().getMmManager().getM2TMMapper().getM0Scope());
        }
        this.universal = universal;
    }
}

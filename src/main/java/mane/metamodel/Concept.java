/*
 * Represents one concept instance: author, owner, name and type, typed data values called
 * realisations, and the role/concept pairs that link it into associations. Its allowed realisation
 * types come from the Manager's registered concept of the same type. addRealisation accepts only
 * those types and rejects an exact type-and-data duplicate. toTopicMap creates or reuses a topic
 * and maps author, owner and any unmapped realisations onto it. Once that topic exists, setAuthor,
 * setOwner and setName also update the topic map. Association queries walk from each pair up to
 * its combination and then to the association.
 */
package mane.metamodel;

import ce.tm4scholion.tm.Occurrence;
import ce.tm4scholion.tm.Topic;
import ce.tm4scholion.tm.TopicName;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public abstract class Concept {

	private String author;
	private String owner;
	private String name;
	private String type;
	/**
	 * Assigned from the Manager's registered concept through its getter, which returns the field
	 * itself, so both concepts share one vector.
	 */
	private Vector<Realisation> validRealisations;
	/**
	 * Created lazily by getCurrentRealisations.
	 */
	private Set<Realisation> currentRealisations;
	private Set<RoleConceptCombination> combs;
	private Manager mmManager;
	private Topic tmRep;

	/**
	 * The manager and type must be assigned before setValidRealisationsAccordingToManager runs,
	 * because that lookup uses both.
	 */
	public Concept(Manager mmManager) {
		author="unknown";
		this.type="Concept";
		this.mmManager=mmManager;
		validRealisations= new Vector<Realisation>();
		setValidRealisationsAccordingToManager();
	}
	
	public Concept (String author,String type,Manager mmManager) {
		this.author=author;
		this.type=type;
		this.mmManager=mmManager;		
		validRealisations= new Vector<Realisation>();
		setValidRealisationsAccordingToManager();
	}

	public boolean addRealisation(String type,String data) {
		return addRealisation(type,data,null,false);
	}
	
	public boolean addRealisation(String type,String data,boolean universal) {
		return addRealisation(type,data,null,universal);
	}
	
	/**
	 * Checks only that some valid realisation has a matching type, then delegates. Returns false
	 * for an unknown type or a duplicate. For example, with "text" valid, adding ("text","a")
	 * twice makes the second call return false.
	 */
	protected boolean addRealisation(String type,String data,Occurrence tmRep,boolean universal) {
		Iterator<Realisation> it = validRealisations.iterator();
		Realisation curR;
		while (it.hasNext()) {
			curR=it.next();
			if(curR.getType().equals(type)) return addRealToCurrReal(type,data,tmRep,universal);
		} 
		return false;
	}
	
	/**
	 * Always removes the realisation from the current set. The topic map is touched only when both
	 * this concept and the realisation are mapped. A non-universal occurrence leaves its scope
	 * contents and its parent. A universal one leaves its scope contents only if this concept's
	 * topic has no hasElements associations, but it is removed from its parent in either case.
	 */
	public void deleteRealisation(Realisation real) {
		this.getCurrentRealisations().remove(real);
		Occurrence o = real.getTmRep();
		if(this.getTmRep()!=null&&o!=null) {
			if(!real.isUniversal()) {
				o.getScope().getContents().remove(o);
				o.getParent().removeOccurrence(o);
			}
			else {
				Set <ce.tm4scholion.tm.Association> hasElems = this.getTmRep().getAssociatedAssociationsOfType(mmManager.getM2TMMapper().getTmManager().getDefinedAssociationType("hasElements"));
				if(hasElems.isEmpty()) o.getScope().getContents().remove(o);
				o.getParent().removeOccurrence(o);
			}
		}

	}
	
	public void deleteRealisations() {
		// Iterates over a copy because deleteRealisation removes from currentRealisations, and
		// iterating that set directly would throw ConcurrentModificationException.
		Set<Realisation> reals = new HashSet<Realisation> ();
		reals.addAll(this.getCurrentRealisations());
		Iterator<Realisation> i = reals.iterator();
		while(i.hasNext()) this.deleteRealisation(i.next());
	}
	
	public Vector<Realisation> getRealisationsOfType(String type) {
		Vector<Realisation> vReal=new Vector<Realisation>();
		Iterator<Realisation> it = this.getCurrentRealisations().iterator();
		Realisation real;
		while(it.hasNext()) {
			real=it.next();
			if(real.getType().equals(type)) {
				vReal.add(real);
			}
		}
		return vReal;
	}

	/**
	 * A match needs both the type and the data to be equal.
	 */
	public boolean realisationExists(String type, String data) {
		Iterator<Realisation> i=getCurrentRealisations().iterator();
		Realisation curR;
		while(i.hasNext()) {
			curR=i.next();
			if(curR.getType().equals(type)) {
				if(curR.getData().equals(data)) return true;
			}
		}
		return false;
	}
	
	private boolean addRealToCurrReal (String type, String data,Occurrence tmRep,boolean universal) {
		if(!realisationExists(type,data)) {
			Realisation r = new Realisation(type,data,this);
			r.setTmRep(tmRep);
			r.setUniversal(universal);
			return getCurrentRealisations().add(r);
		}
		return false;
	}

	/**
	 * A HashSet ignores an equal pair that is already present and returns false in that case.
	 */
	protected boolean addRoleConceptCombination(RoleConceptCombination rCC) {
		if(combs==null) combs = new HashSet<RoleConceptCombination>();
		return combs.add(rCC);
	}

	protected boolean removeRoleConceptCombination(RoleConceptCombination rCC) {
		return getCombs().remove(rCC);
	}

	/**
	 * For each pair this concept plays, collects the concepts of the complementary pairs in the
	 * same combination. Duplicates stay in the Vector.
	 */
	public Vector<Concept> getAssociatedConcepts() {
		Iterator<RoleConceptCombination> it = getCombs().iterator();
		Iterator<RoleConceptCombination> it2;
		RoleConceptCombination rCC;
		Vector<Concept> cV = new Vector<Concept>();
		while (it.hasNext()) {
			rCC = it.next();
			it2= rCC.getParent().getComplementaryRCCs(rCC).iterator();
			while(it2.hasNext()) {
				cV.addAll(it2.next().getConcepts());
			}
		}
		return cV;
	}
	
	/**
	 * Returns null when this concept is not in the association. Otherwise it returns the
	 * complements of the first pair that contains this concept.
	 */
	public Set<RoleConceptCombination> getComplementaryRCCs(Association a) {
		if(!a.getAssociatedConcepts().contains(this)) return null;
		Iterator<RoleConceptCombination> it = a.getCurValCom().getCombs().iterator();
		RoleConceptCombination rCC;
		while(it.hasNext()) {
			rCC = it.next();
			if(rCC.getConcepts().contains(this)) {
				return a.getCurValCom().getComplementaryRCCs(rCC);
			}
		}
		return null;
	}

	/**
	 * Goes from each pair to its combination and then to the association. The set collapses
	 * repeats.
	 */
	public Set<Association> getRelatedAssociations() {
		HashSet<Association> hS = new HashSet<Association> ();
		Iterator<RoleConceptCombination> it = getCombs().iterator();
		while (it.hasNext()) {
			hS.add(it.next().getParent().getParent());
		}
		return hS;
	}

	/**
	 * Same walk as getRelatedAssociations, keeping only associations whose type equals the
	 * argument exactly.
	 */
	public Set<Association> getAssociationsOfType(String type) {
		HashSet<Association> hS = new HashSet<Association> ();
		Iterator<RoleConceptCombination> it = getCombs().iterator();
		RoleConceptCombination rCC;
		while (it.hasNext()) {
			rCC=it.next();
			if(rCC.getParent().getParent().getType().equals(type)) hS.add(rCC.getParent().getParent());
		}
		return hS;
	}

	/**
	 * If the Manager has no concept registered for this type, the empty vector from the
	 * constructor remains. In that case addRealisation rejects every type.
	 */
	protected void setValidRealisationsAccordingToManager() {
		Concept c = getMmManager().getValidConcept(getType());		
		if(c!=null) {
			validRealisations=c.getValidRealisations();
		}
	}

	/**
	 * Filters the valid realisations down to RootRealisation instances. The result is a new set on
	 * each call.
	 */
	public Set<RootRealisation> getValidRootRealisations() {
		HashSet<RootRealisation> vRR= new HashSet<RootRealisation> ();
		Realisation real;
		Iterator<Realisation> it = getValidRealisations().iterator();
		while(it.hasNext()) {
			real=it.next();
			if(real instanceof RootRealisation) vRR.add((RootRealisation)real);
		}
		return vRR;
	}

	public RootRealisation getValidRootRealisation(String rRType) {
		Iterator<RootRealisation> i = getValidRootRealisations().iterator();
		RootRealisation rR;
		while(i.hasNext()) {
			rR=i.next();
			if(rR.getType().equals(rRType)) return rR;
		}
		return null;
	}

	public boolean validRootRealisationsContain(String type) {
		Iterator<RootRealisation> i = getValidRootRealisations().iterator();
		RootRealisation rR;
		while (i.hasNext()) {
			rR=i.next();
			if(rR.getType().equals(type)) return true;
		}
		return false;
	}

	/**
	 * Creates the topic only once: with the name when one is set, and unnamed otherwise. Author
	 * and owner are mapped on every call. Realisations that already carry a topic-map occurrence
	 * are skipped, so repeated calls do not map them again.
	 */
	protected void toTopicMap() {
		if(tmRep==null) {
			if(name!=null) {
				tmRep=mmManager.getM2TMMapper().instantiateElement(name,getMmManager().getM2TMMapper().getTmManager().getTopicType(getType()));
			}
			else tmRep=mmManager.getM2TMMapper().instantiateElement(getMmManager().getM2TMMapper().getTmManager().getTopicType(getType()));
			getMmManager().getM2TMMapper().addModelElement(tmRep);
		}
		mapAuthorToTopicMap();	
		mapOwnerToTopicMap();	
		mapRealisationsToTopicMap();
	}

	protected void mapAuthorToTopicMap() {
		mmManager.getM2TMMapper().mapAttributeToTopicMap(author,"hasAuthor",
				"author","authored",tmRep,mmManager.getM2TMMapper().getM0Scope());		
	}

	protected void mapOwnerToTopicMap() {
		mmManager.getM2TMMapper().mapAttributeToTopicMap(owner,"hasOwner",
				"owner","owned",tmRep,mmManager.getM2TMMapper().getM0Scope());	
	}

	private void mapRealisationsToTopicMap() {
		Iterator<Realisation> it = this.getCurrentRealisations().iterator();
		Realisation real;
		while (it.hasNext()) {
			real=it.next();
			if(real.getTmRep()==null) real.setTmRep(mmManager.getM2TMMapper().mapRealisation(tmRep, real.getData(), real.getType(),
					real.isUniversal()));
		}

	}
	
	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		// The old value is read from the field, so the topic-map call has to happen before the
		// assignment below.
		if(tmRep!=null) mmManager.getM2TMMapper().setAttributeInTopicMap(this.author,author,"hasAuthor",
				"author","authored",tmRep,mmManager.getM2TMMapper().getM0Scope());		
		this.author = author;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		// Same ordering as setAuthor: the previous owner is passed before the field changes.
		if(tmRep!=null) mmManager.getM2TMMapper().setAttributeInTopicMap(this.owner,owner,"hasOwner",
				"owner","owned",tmRep,mmManager.getM2TMMapper().getM0Scope());	
		this.owner = owner;
	}

	public String getName() {
		return name;
	}

	/**
	 * The field is always updated. A mapped topic gets all its names replaced by one name of type
	 * nDefault, and its subject identifiers replaced by one built from the name. For example,
	 * "Intro" becomes "urn:subject:tIntro".
	 */
	public void setName(String name) {
		this.name = name;
		if(tmRep!=null&&name!=null) {
			Topic type = mmManager.getM2TMMapper().getTmManager().getTopic("nDefault");
			TopicName tN = new TopicName ();
			tN.setValue(name);
			tN.setType(type);
			if(tmRep.getTopicNames()!=null) tmRep.getTopicNames().clear();
			tmRep.addTopicName(tN);
			tmRep.getSubjectIdentifiers().clear();
			tmRep.addSubjectIdentifier("urn:subject:t"+name);
		}
	}

	public String getType() {
		return type;
	}
	
	public Vector<Realisation> getValidRealisations() {
		return validRealisations;
	}
	
	public Set<Realisation> getCurrentRealisations() {
		if(currentRealisations==null) {
			currentRealisations=new HashSet<Realisation>();
		}
		return currentRealisations;
	}
	
	public Set<Realisation> getUniversalRealisations() {
		return getRealisationsWhereUniversalIs(true);
	}
	
	/**
	 * When no realisation has been added yet, it returns an empty set without creating
	 * currentRealisations.
	 */
	private Set<Realisation> getRealisationsWhereUniversalIs(boolean universal) {
		//returns Realisations where universal equals universal
		Set<Realisation> reals = new HashSet<Realisation>();
		if (currentRealisations!=null) {
			Iterator<Realisation> i = currentRealisations.iterator();
			Realisation curR;
			while(i.hasNext()) {
				curR=i.next();
				if (curR.isUniversal()==universal) reals.add(curR);
			}
			return reals;
		}
		return reals;
	}
	
	public Set<Realisation> getRealisations4ModelInstance() {
		return getRealisationsWhereUniversalIs(false);
	}

	public Set<RoleConceptCombination> getCombs() {
		if(combs==null) combs=new HashSet<RoleConceptCombination>();
		return combs;
	}

	public Manager getMmManager() {
		return mmManager;
	}

	public Topic getTmRep() {
		return tmRep;
	}

	protected void setTmRep(Topic tmRep) {
		this.tmRep = tmRep;
	}
	
	/**
	 * Clears the concept's own data and links. tmRep keeps its value.
	 */
	protected void setAttributesNull() {
		this.author=null;
		this.combs=null;
		this.currentRealisations=null;
		this.mmManager=null;
		this.name=null;
		this.type=null;
		this.validRealisations=null;
	}
}

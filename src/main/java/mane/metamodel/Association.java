/*
 * Holds a typed association between concepts. Its allowed shape is a vector of RootRoles, each
 * nesting further roles, and its current state is one ValidCombination of role/concept pairs.
 * Adding or removing a pair is tentative: the pair is applied to the current combination first,
 * and constraintsFulfilled then checks cardinality, the sub-occur-once rule and whether the
 * Manager finds at least one valid combination. If any check fails, the change is undone and
 * logged. Accepted changes are written onto the affected concept and, when a topic-map association
 * is attached, onto its association roles.
 */
package mane.metamodel;

import ce.tm4scholion.tm.AssociationRole;
import ce.tm4scholion.tm.Topic;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class Association {
	
	private String type;
	private Vector<RootRole> validRootRoles; //all possible roles, actual possible roles are nested in each RootRole
	private Vector<ValidCombination> validCombinations; //An Association can have more than one valid combinations of Concepts
	/**
	 * Created lazily by getCurValCom. The add, remove and constraint methods read this field
	 * directly, so they rely on it having been created beforehand.
	 */
	private ValidCombination curValCom;
	/**
	 * Set only by the second constructor. Constraint checking and topic-map mirroring both call
	 * through it.
	 */
	protected Manager mmManager;
	/**
	 * Topic-map counterpart of this association. While null, added pairs change only the metamodel
	 * side.
	 */
	private ce.tm4scholion.tm.Association tmRep;
	private Topic validRep;
	private static Logger logger = Logger.getLogger(Association.class);

	/**
	 * Leaves mmManager null, so a subclass has to supply it before any pair is added.
	 */
	public Association() {
		validRootRoles=new Vector<RootRole>();
		validCombinations=new Vector<ValidCombination>();
	}
	
	public Association(Manager mmManager) {
		this.mmManager=mmManager;
		validRootRoles=new Vector<RootRole>();
		validCombinations=new Vector<ValidCombination>();
	}
	
	/**
	 * Flattens the concept sets of every pair in the current combination. A Vector keeps
	 * duplicates, so a concept playing two roles appears twice.
	 */
	public Vector<Concept> getAssociatedConcepts() {
		Vector<Concept> cV = new Vector<Concept>();
		Iterator<RoleConceptCombination> it = getCurValCom().getCombs().iterator();
		while(it.hasNext()) {
			cV.addAll(it.next().getConcepts());
		}
		return cV;
	}
	
	public Set<RoleConceptCombination> getRoleConceptCombiniations() {
		return getCurValCom().getCombs();
	}
	
	/**
	 * Matches root role names exactly and does not look at nested roles. Returns null when there
	 * is no match.
	 */
	protected RootRole getValidRootRole (String name) {
		Iterator<RootRole> it = validRootRoles.iterator();
		RootRole r;
		while (it.hasNext()) {
			r=it.next();
			if(r.getRoleName().equals(name)) return r;
		}
		return null;
	}
	
	/**
	 * Returns an empty set when no root role has the sub-occur-once flag.
	 */
	protected Set<RootRole> getValRRolesWhereSubOccurIsTrue () {
		Iterator<RootRole> it = validRootRoles.iterator();
		HashSet<RootRole> h = new HashSet<RootRole> ();
		RootRole r;
		while (it.hasNext()) {
			r=it.next();
			if(r.getSubOccurOnce()) h.add(r);
		}
		return h;
	}
	
	/**
	 * Each root is checked by its own name first and then for a nested role of that name, before
	 * the search moves to the next root. When a name is shared, the earliest root in vector order
	 * wins.
	 */
	protected Role getValidRole (String roleName) {
		Iterator<RootRole> it = validRootRoles.iterator();
		RootRole r;
		while(it.hasNext()) {
			r=it.next();
			if(r.getRoleName().equals(roleName)) {
				return r;
			}
			if(r.getValidRole(roleName)!=null) return r.getValidRole(roleName);
		}
		return null;
	}
	
	/**
	 * Resolves the name through getValidRole, then climbs to the owning root when the match is a
	 * nested role.
	 */
	protected RootRole getValidRootRole4RoleName(String roleName) {
		//Returns the RootRole for a Role with roleName. If roleName is a RootRole name the RootRole itself will be returned.
		Role r=getValidRole(roleName);
		if(r!=null) {
			if(r instanceof RootRole) return (RootRole)r;
			else if (r instanceof Role) {
				return getValRootRole(r);
			}
		}
		return null;
	}
	
	/**
	 * Reached from getValidRootRole4RoleName only after getValidRole found r nested under some
	 * root. It picks the first root whose valid roles contain r's name.
	 */
	private RootRole getValRootRole(Role r) {
		RootRole rR = null;
		Iterator<RootRole> it = this.getValidRootRoles().iterator();
		while(it.hasNext()) {
			rR=it.next();
			if(rR.validRolesContain(r.getRoleName())) return rR;
		}
		return rR;
	}
	
	/**
	 * Rejects unknown role names up front. Otherwise it wraps the concept in a one-element set,
	 * adds the pair and runs the constraint checks. On success it registers the pair on its
	 * concepts and, if mapped, adds a topic-map role whose type is looked up by role name and
	 * whose player is the concept's topic. For example, a pair that pushes a role past its
	 * cardinality is removed again, and the method returns false.
	 */
	public boolean addRoleConceptCombination(Manager.RoleConcept rC) {
		if(roleNotExists(rC.role)) {
			logger.info("Could not add RoleConceptCombination to Association "+this.type+" because a Role with name "+rC.role+" does not exist!");
			return false;
		}
		Role role=getValidRole(rC.role);
		Set<Concept> c = new HashSet<Concept> ();
		c.add(rC.c);
		RoleConceptCombination rCC = new RoleConceptCombination(role,c,curValCom);		
		// The pair has to be in the combination before constraintsFulfilled runs, because every
		// check reads curValCom.
		curValCom.getCombs().add(rCC);
		if(constraintsFulfilled()) {				
			rCC.addRoleConceptCombinationToConcepts();
			if(tmRep!=null) {
				Topic arType = mmManager.getM2TMMapper().getTmManager().getDefinedAssociationRoleType(rC.role);
				AssociationRole ar = tmRep.newAssociationRole();
				ar.setType(arType);
				ar.setPlayer(rC.c.getTmRep());
				// Sets both the role's player and the topic's played-roles set, so both sides of
				// the link agree.
				rC.c.getTmRep().getRolesPlayed().add(ar);
			}
			return true;
		} 
		else {
			// Undoes the tentative add, so a rejected call leaves the combination unchanged.
			curValCom.getCombs().remove(rCC);
			logger.info("Could not add RoleConceptCombination: role="+rC.role+" Concept Name="+rC.c.getName()+" to Association "+this.type+"!! Either cardConstraint or subOccurOnceConstraint was violated, or no valid-combination was found!!");
			return false;
		}
	}
	
	/**
	 * Uses only the first concept of each pair's set. Pairs built by addRoleConceptCombination
	 * always hold exactly one concept, so nothing is dropped for them.
	 */
	private Set<Manager.RoleConcept> getRoleConceptsFromCurValCom () {
		HashSet<Manager.RoleConcept> rCS = new HashSet<Manager.RoleConcept> ();
		Iterator<RoleConceptCombination> it = curValCom.getCombs().iterator();
		while(it.hasNext()) {
			RoleConceptCombination rCC = it.next();
			Manager.RoleConcept rC = new Manager.RoleConcept(rCC.getRoleName(),rCC.getConcepts().iterator().next());
			rCS.add(rC);
		}
		return rCS;
		
	}
	
	private boolean constraintsFulfilled() {
		Set<Manager.RoleConcept> rCS=getRoleConceptsFromCurValCom();
		// Short-circuit order means the Manager's search runs only after both local constraint
		// checks pass.
		if (curValCom.cardConstraintFulfilled() && curValCom.subOccurOnceConstraintFulfilled() && mmManager.numberOfValidCombinationsFound(this, rCS)>0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Works like add in reverse: remove first, then check the remaining combination. On success it
	 * detaches the pair from its concept and drops every topic-map role played by that concept's
	 * topic. On failure it re-adds the pair. Returns false at once if the pair was not in the
	 * current combination.
	 */
	public boolean removeRoleConceptCombination(RoleConceptCombination rCC) {
		if((curValCom.removeRoleConceptCombination(rCC))) {
			if(constraintsFulfilled()) {
				Concept c = rCC.getConcepts().iterator().next(); 
				c.removeRoleConceptCombination(rCC);
				// Reaches the topic-map association through the pair's parent combination and that
				// combination's association.
				ce.tm4scholion.tm.Association assoc = rCC.getParent().getParent().getTmRep();
				if(assoc!=null) {
					Iterator<AssociationRole> arIt = assoc.getAssociatedTopics().keySet().iterator();
					while(arIt.hasNext()) {
						AssociationRole ar = arIt.next();
						if(ar.getPlayer().equals(c.getTmRep())) assoc.removeAssociationRole(ar);
					}
				}
				return true;
			}
			else {
				curValCom.getCombs().add(rCC);
				logger.info("Could not remove RoleConceptCombination: role="+rCC.getRoleName()+" Concept Name="+rCC.getConcepts().iterator().next().getName()+" from Association "+this.type+"!! Either cardConstraint or subOccurOnceConstraint was violated, or no valid-combination was found!!");
				return false;
			}
		}
		return false;
	}
	
	
	private boolean roleNotExists(String roleName) {
		if(getValidRole(roleName)==null) return true;
		else return false;
	}
	
	public String getType() {
		return type;
	}

	protected void setType(String type) {
		this.type = type;
	}
	
	public Vector<RootRole> getValidRootRoles() {
		return validRootRoles;
	}
	
	protected void setValidRootRoles(Vector<RootRole> validRootRoles) {
		this.validRootRoles = validRootRoles;
	}
	
	public Vector<ValidCombination> getValidCombinations() {
		return validCombinations;
	}
	
	protected void setValidCombinations(Vector<ValidCombination> validCombinations) {
		this.validCombinations = validCombinations;
	}
	
	/**
	 * Never returns null, because the combination is created on first access.
	 */
	public ValidCombination getCurValCom() {
		if(curValCom==null) curValCom=new ValidCombination(this);
		return curValCom;
	}

	protected ce.tm4scholion.tm.Association getTmRep() {
		return tmRep;
	}

	protected void setTmRep(ce.tm4scholion.tm.Association tmRep) {
		this.tmRep = tmRep;
	}
	
	protected Topic getValidRep() {
		return validRep;
	}

	protected void setValidRep(Topic validRep) {
		this.validRep = validRep;
	}
	
	/**
	 * Clears the manager, the role tree, the combinations, the current combination and the type.
	 * tmRep and validRep keep their values.
	 */
	protected void setAttributesNull() {
		this.curValCom=null;
		this.mmManager=null;
		this.validCombinations=null;
		this.validRootRoles=null;
		this.type=null;
	}

}

package mane.metamodel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import mane.metamodel.utils.Utils;

import org.apache.log4j.Logger;

/**
 * Class contains a valid RoleConceptCombinations of a certain Association type.
 *
 */
public class ValidCombination {
	
	private Association parent;
	
	/**
	 * Set of RoleConceptCombinations that build together a valid Combination.
	 */
	private Set<RoleConceptCombination> combs;
	
	private static Logger logger = Logger.getLogger(ValidCombination.class);
	
	public ValidCombination(Association parent){
		this.parent = parent;
	}
	
	
	/**
	 * Returns a new set holding every combination of combs except those equal to rCC. If rCC is
	 * not among them, all combinations are returned. setCombs must have been called first, since a
	 * null combs throws a NullPointerException here.
	 */
	public Set<RoleConceptCombination> getComplementaryRCCs(RoleConceptCombination rCC){
		Set<RoleConceptCombination> rCCS = new HashSet<RoleConceptCombination>();
		
		Iterator<RoleConceptCombination> it = combs.iterator();
		while(it.hasNext()){
			RoleConceptCombination curRCC = it.next();
			if(!curRCC.equals(rCC))
				rCCS.add(curRCC);
		}
		return rCCS;
	}
	
	/**
	 * This method retrieves the Roles of all RoleConceptCombinations of this ValidCombination.
	 * @return
	 */
	protected Set<Role> getValidRootRoles(){
		HashSet<Role> hR = new HashSet<Role>();
		
		Iterator<RoleConceptCombination> it = getCombs().iterator();
		while(it.hasNext()){
			hR.add(it.next().getRole());
		}
		return hR;
	}
	
	/**
	 * This method removes a certain RCC from the list of valid RoleConceptCombinations.
	 * 
	 * @param rCC - RoleConceptCombination which is to be removed
	 * @return - boolean value "true" if RCC could be removed, otherwise "false"
	 */
	protected boolean removeRoleConceptCombination(RoleConceptCombination rCC){
		return getCombs().remove(rCC);
	}
	
	/**
	 * This method checks if the valid Roles of the ValidCombination fulfill their cardinality constraint when put into an Association.
	 *
	 * @return
	 */
	protected boolean cardConstraintFulfilled(){
		// The loop keeps going after the first failure so that every violating role gets logged.
		// Root roles that do not occur in this combination (null count) are not checked at all.
		boolean cardIsValid = true;
		
		//prepare a helping HashMap in which every root role is paired with its number of occurrences
		HashMap<String, Integer> hM = getRoleOccurrences();
		
		//for every RootRole check if the actual occurrences fulfills the cardinality constraint
		Iterator<RootRole> it = parent.getValidRootRoles().iterator();
		while(it.hasNext()){
			RootRole r = it.next();
			
			Integer i = hM.get(r.getRoleName());
			// A count of zero never reaches cardIsValid, because roles that never occur have no
			// map entry.
			if((i != null) && !cardIsValid(r.getCardinality(), i.intValue())){
				logger.info("--Error in metamodel.ValidCombination.cardConstraintFulfilled()--> cardIsValid for role -" + r.getRoleName() + "- is false! Cardinality has to be " + r.getCardinality() + " but is " + i.toString());
				cardIsValid = false;
			}
		}
		
		return cardIsValid;
	}
	
	/**
	 * Method returns a HashMap in which every occurring ROOTROLE of the valid combination is paired with an integer value, that states
	 * how often it occurs between the valid RoleConceptCombinations of the combination.
	 * 
	 * @return - a HashMap that contains as key the RoleName of the RoleConceptCombination and as Integer value beside it its occurrence.
	 */
	private HashMap<String, Integer> getRoleOccurrences(){
		// Counts are keyed by the root role name, so subroles add to their root role's count.
		// Example: combinations with roles mapping to A, A and B give {A=2, B=1}.
		HashMap<String, Integer> hM = new HashMap<String, Integer>();
		
		Iterator<RoleConceptCombination> it = getCombs().iterator();
		while(it.hasNext()){
			RoleConceptCombination rCC = it.next();
			String key = getRootRole4Role(rCC.getRole()).getRoleName();
			
			if(hM.containsKey(key)){
				int i = hM.get(key);
				hM.put(key, i + 1);
			}else{
				hM.put(key, 1);
			}
		}		
		return hM;
	}
	
	/**
	 * This method returns the root role for a given role. It searches the valid root role with the role's name
	 * in the parent Association.
	 * 
	 * @param r - Role for which the root role is wanted
	 * @return - root role of the given role
	 */
	protected Role getRootRole4Role(Role r){	
		if(r instanceof Role){
			return getParent().getValidRootRole4RoleName(r.getRoleName());
		}else if(r instanceof RootRole){
			return r;
		}else{
			return null;
		}		
	}
	
	/**
	 * The checks run in order. A plain number must match exactly: "2" accepts only 2. A range such
	 * as "1..4" accepts 1 to 4 inclusive. An open range such as "1.." accepts 1 and anything above
	 * it. If the open range check fails, the special sign check below still runs, and it needs at
	 * least one occurrence.
	 */
	private boolean cardIsValid(String card, int roleOccurrence){
		//a) Check if a card is simply a number e.g. "1", means passed roleOccurrence has to be equal to this number
		if(Utils.cardIsNumber(card)){
			if(Utils.getCardAsInt(card) == roleOccurrence)
				return true;
			else
				return false;
			//b) Check if a card is a range e.g. "1..4", means passed roleOccurrence has to be inside this range
		}else if(cardIsValid4NumberRange(card, roleOccurrence)){
			return true;
			//c) Check if a card has a sign like "1.." or "0.." - this means any positive integer starting at number from the card
		}else if(Utils.cardIsNumberToInfiniteRange(card)){
			int min = Utils.splitNumberToInfinitRange(card);
			if(roleOccurrence >= min)
				return true;
		}
		//d) Check if card consists of a special sign
		if(Utils.cardIsSpecialSign(card)){ 	
			//the role can occur any number of times, but at least once
			if(roleOccurrence > 0)
				return true;
		}	
		return false;
	}
	
	private boolean cardIsValid4NumberRange(String card, int roleOccurrence){
		if(Utils.cardIsNumberRange(card)){
			int[] i = Utils.splitNumberRange(card); //set min/max to the splitted numbers that have been set inside the card 
			int min = i[0];
			int max = i[1];
			
			// Both bounds are inclusive: "1..4" accepts 1 and 4 but rejects 0 and 5.
			if((roleOccurrence >= min) && (roleOccurrence <= max))
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * This method checks if the subOccurOnce constraint is not violated an association instance, which means a rootRole can have multiple times the suboccurOnce attribute,
	 * but every subrole has to occur only once among the valid RoleConceptCombinations.
	 * 
	 * @return - boolean which is true if the answer is yes, or otherwise false
	 */
	public boolean subOccurOnceConstraintFulfilled(){
		
		//collect the rootRoles which have a true suboccurOnce value
		Set<RootRole> sRR = parent.getValRRolesWhereSubOccurIsTrue();
		
		Iterator<RootRole> it = sRR.iterator();
		// Returns false as soon as one root role has a repeated subrole, so later root roles are
		// not checked.
		while(it.hasNext()){
			//if a subrole of this rr occurs multiple times, the subrole constraint is violated
			if(subrolesOccurMultipleTimes(it.next()))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Checks if there is a subrole which occurs multiple times within the class variable combs[] with the same subrole name.
	 * 
	 * @param r
	 * @return - true if the rootRole has a subrole that occurs multiple times, otherwise false.
	 */
	private boolean subrolesOccurMultipleTimes(RootRole r){
		// A root role without subroles can never violate the constraint.
		if(r.getValidRoles().isEmpty())
			return false;
		Role s; 
		Iterator<Role> it = r.getValidRoles().iterator();
		while(it.hasNext()){
			s = it.next();
			// Stops at the first repeated subrole, so only that one is logged.
			if(subroleOccursMultipleTimes(s)){
				logger.info("--Error in metamodel.ValidCombination.subrolesOccurMultipleTimes: Subrole -" + s.getRoleName() + "- occurs multiple times in RoleConceptCombinations!");
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * This method checks if the given Role occurs 1- or multiple times among the RoleConceptCombinations. Multiple occurrences are not allowed.
	 * 
	 * @param s - subrole
	 * @return - boolean which is true if subrole occurs multiple times and otherwise false
	 */
	private boolean subroleOccursMultipleTimes(Role s){
		Iterator<RoleConceptCombination> rCCIt = getCombs().iterator();
		
		int occur = 0;
		while(rCCIt.hasNext()){
			RoleConceptCombination rCC = rCCIt.next();
			// Matching is by role name over all combinations, so distinct Role objects with the
			// same name count as repeats.
			if(rCC.getRoleName().equals(s.getRoleName())){
				occur++;
			}
		}
		
		if(occur > 1)
			return true;
		else
			return false;		
	}
	
	public Association getParent() {
		return parent;
	}

	public Set<RoleConceptCombination> getCombs() {
		return combs;
	}
	/**
	 * Stores the given set itself. Every query above iterates it, so it must be set before they
	 * run.
	 */
	public void setCombs(Set<RoleConceptCombination> combs) {
		this.combs = combs;
	}
	
}

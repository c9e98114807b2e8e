package mane.metamodel;

import ce.tm4scholion.tm.AssociationRole;
import ce.tm4scholion.tm.Occurrence;
import ce.tm4scholion.tm.Scope;
import ce.tm4scholion.tm.Topic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import mane.metamodel.utils.ObjectCreator;

import org.apache.log4j.Logger;

/**
 * Reads a Topic Map into the metamodel manager. mapTMtoModel builds the M1 layer: valid concepts,
 * realisations, associations, roles and combinations. mapTMtoModelInstance builds the M0 layer:
 * concepts and associations of one model instance. The M0 pass resolves players against concepts
 * it added itself, so it expects the M1 types to be in place.
 */
public class TM2MMapper extends Mapper{
	
	protected static Logger logger = Logger.getLogger(TM2MMapper.class);


	public TM2MMapper(String modelName, String modelVersion, mane.metamodel.Manager mmManager, ce.tm4scholion.tm.Manager tmManager) {
		super(modelName, modelVersion, mmManager, tmManager);
	}
	
	/**
	 * Gets all Topic Map types of model elements.
	 * @return	Set of all Topic Map types of M1 concepts and associations.
	 */
	private Set<Topic> getM1ModelElements(){
		
		// Model elements are children of the model topic via hasElements, restricted to the M1
		// scope.
		return this.getTmManager().getRelatedTopics("hasElements", this.getModelTopic(), this.getM1Scope());
	}
	
	/**
	 * Gets all Topic Map types of model on layer M0 that represent instances of {@link mane.metamodel.Concept}.
	 * @param model		The Topic Map representation of a Model on M0.
	 * @return			Set of all Topic Map types of M0 model elements.
	 */
	private Set<Topic> getM0ModelElements(Topic model){
		
		// The same hasElements relation as on M1, but read in the M0 scope for the given model
		// instance.
		return this.getTmManager().getRelatedTopics("hasElements", model, this.getM0Scope());
	}
	
	/**
	 * Get all Topic Map representations of root associations.
	 * @return	Set of all root association topics.
	 */
	private Set<Topic> getM1AssocTypeTopics(){
		
		return this.getTmManager().getRelatedTopics("hasAssocs", this.getModelTopic(), this.getM1Scope());
	}
	
	/**
	 * Get all Topic Map representations of {@link mane.metamodel.RootRealisation}.
	 * @param concept	The Topic of concept type.
	 * @return			Set of Topic Maps typing topics for all root realisations valid for instances of provided concept type,
	 * 					or null if the association type is not defined.
	 */
	private Set<Topic> getRootRealisationsForConcept(Topic concept){
		//TODO check how scope should be treated
		Set<Topic> realTypes = new HashSet<>();		
	
		Topic assocType = this.getTmManager().getDefinedAssociationType("validConceptRealisation");
		// Null signals that the association type is undefined, as distinct from an empty set
		// meaning no realisations exist.
		if (assocType==null) return null;
		
		Topic arRealType 		= this.getTmManager().getDefinedAssociationRoleType("realType");
		
		for (ce.tm4scholion.tm.Association a : this.getTmManager().getAssociationsOfTypeFromScope(assocType, this.getM1Scope())) {
			// The concept may play any role in the association. Only players of the "realType"
			// role are collected, and null players are skipped.
			if(a.getAssociatedTopics().values().contains(concept)){						// association connects initial concept type
				Topic realType = null;
				Map<AssociationRole, Topic> topics = a.getAssociatedTopics();
				for (Iterator<AssociationRole> tIt = topics.keySet().iterator(); tIt.hasNext();) {
					AssociationRole current = tIt.next();
					if(current.getType().equals(arRealType)){									
						realType = topics.get(current);
						if(realType!=null){
							realTypes.add(realType);									// add the non null real type
						}
					}
				}
			}
		}
		return realTypes;
	}
	
	/**
	 * Gets all Topic Map representations of realisation types for a specific root realisation topic type that are valid for instances of 
	 * specific concept type.
	 * @param rootReal	The root realisation topic type, for which valid realisation types shall be retrieved.
	 * @param concept	The concept topic type, for which valid realisation types shall be retrieved.
	 * @return	Set of all Topic Map representations of realisation types as topics.
	 */
	private Set<Topic> getRealisations4RootRealisation(Topic rootReal, Topic concept) {
		
		Set<Topic> returnSet = new HashSet<>();
		// Without an existing M1 scope for the concept, no realisations are found and an empty set
		// is returned.
		Scope scope = this.getExistingM1Scope(concept);
		if (scope!=null) {
			for (Iterator<ce.tm4scholion.tm.Association> i = this.getTmManager().getAssocsFromScope(scope).iterator(); i.hasNext();) {
				ce.tm4scholion.tm.Association a = i.next();
				// Any association in the concept's scope that has rootReal among its players is
				// considered, whatever its type.
				if(a.getAssociatedTopics().containsValue(rootReal))
				{
					for (Iterator<AssociationRole> arIt = a.getAssociatedTopics().keySet().iterator(); arIt.hasNext();) {
						AssociationRole ar = arIt.next();
						// Subtype players are picked by the role type's subject identifier
						// "urn:subject:arSubtype", not by a defined role type topic.
						if(ar.getType().getSubjectIdentifiers().contains("urn:subject:arSubtype")){
							returnSet.add(ar.getPlayer());
						}
						
					}
				}
			}	
			return returnSet;
		}
		else{
			return returnSet;
		}
		
	}
	
	/**
	 * Gets all Topic Map representations of root roles that define a root role of provided association type.
	 * @param assoc	The Topic Map representation for an M1-layer association type.
	 * @return		Set containing the Topic Maps representation of root role topics.
	 */
	private Set<Topic> getAssociationRootRoles(Topic assoc) {
		return getChildTopicsOfAssociation(assoc, "hasRoles", this.getM1Scope());
	}

	/**
	 * Gets all Topic Map representations of all attribute topics and their attribute values for a specific root role type that defines
	 * a root role for associations of specific type on model layer M1.
	 * @param assoc		The Topic Maps representation of M1-layer association type.
	 * @param rootRole	The Topic Maps representation of M1-layer root role type.
	 * @return			A map containing the topics representing all attribute topics and their values or null if no such topics exist.
	 */
	private Map<AssociationRole, Topic> getRootRoleAttributes(Topic assoc, Topic rootRole) {
		//TODO check scope treatment
		Topic roleHasAttributes = this.getTmManager().getDefinedAssociationType("roleHasAttributes");
		Scope scope = this.getExistingM1Scope(assoc);
		if(scope!=null){
		for (Iterator<ce.tm4scholion.tm.Association> i = this.getTmManager().getAssocsFromScope(scope).iterator(); i.hasNext();) {
			ce.tm4scholion.tm.Association a = i.next();
			// Returns the whole role-to-topic map of the first matching association, including the
			// entry for rootRole itself. Null is returned when the scope is missing or nothing
			// matches.
			if(a.getType().equals(roleHasAttributes) && a.getAssociatedTopics().containsValue(rootRole))
			{
				return a.getAssociatedTopics();
			}
		}}
		
		return null;
	}
	
	/**
	 * Gets all Topic Map representations of role types that define a role, which is defined by a specific root role topic.
	 * @param assoc		The Topic Map representation of M1-layer association type.
	 * @param rootRole	The Topic Maps representation of M1-layer root role type.
	 * @return			Set containing the Topic Maps representation of role topics.
	 */
	private Set<Topic> getRoles4RootRole(Topic assoc, Topic rootRole) {
		
		Set<Topic> returnSet = new HashSet<>();
		Topic superSub = this.getTmManager().getDefinedAssociationType("SupertypeSubtype");
		Scope scope = this.getExistingM1Scope(assoc);
		for (Iterator<ce.tm4scholion.tm.Association> i = this.getTmManager().getAssocsFromScope(scope).iterator(); i.hasNext();) {
			ce.tm4scholion.tm.Association a = i.next();
			if(a.getType().equals(superSub) && a.getAssociatedTopics().containsValue(rootRole))
			{
				for (Iterator<AssociationRole> arIt = a.getAssociatedTopics().keySet().iterator(); arIt.hasNext();) {
					AssociationRole ar = arIt.next();
					if(ar.getType().getSubjectIdentifiers().contains("urn:subject:arSubtype")){
						returnSet.add(ar.getPlayer());
					}
					
				}
			}
		}	
		return returnSet;
	}
	
	/**
	 * Gets all Topic Map representations of valid combination types, which define a valid combination for a specific association topic.
	 * @param assoc	The Topic Map representation of an M1-layer association type.
	 * @return		Set containing the Topic Map representations of all valid combination types.
	 */
	private Set<Topic> getAssociationVCs(Topic assoc){
		
		return this.getChildTopicsOfAssociation(assoc, "hasVCs", this.getM1Scope());
		
	}
	
	/**
	 * Gets all Topic Map representations of valid role-concept combitnations that are defined by a specific valid combination topic.
	 * @param vC	The Topic Map representation of a M1-layer valid combination type.
	 * @return		Set containing all role-concept combinations as <role name, set of containing concept names> pairs.
	 */
	private Map<String, Set<String>> getRCCsOfVC(Topic vC) {
		//TODO Check scope treatment
		Map<String, Set<String>> returnSet = new HashMap<>();
		
		Scope scope = this.getExistingM1Scope(vC);
		String roleName = "";
		for (Iterator<ce.tm4scholion.tm.Association> i = this.getTmManager().getAssocsFromScope(scope).iterator(); i.hasNext();) {
			Set<String> concepts = new HashSet<>();
			ce.tm4scholion.tm.Association a = i.next();
			if(a.getType().equals(this.getTmManager().getDefinedAssociationType("validRoleConceptCombination"))){
				for (Iterator<AssociationRole> arIt = a.getAssociatedTopics().keySet().iterator(); arIt.hasNext();) {
					AssociationRole ar = arIt.next();
					// Role names and concept names come from the first topic name of the
					// respective players.
					if(ar.getType().getSubjectIdentifiers().contains("urn:subject:arassocRole")){
						roleName = ar.getPlayer().getTopicNames().iterator().next().getValue();
					}
					else if(ar.getType().getSubjectIdentifiers().contains("urn:subject:arelementType")){
						concepts.add(ar.getPlayer().getTopicNames().iterator().next().getValue());
					}
					
				}
				// Results are keyed by role name, so a later combination for the same role
				// replaces the earlier concept set.
				returnSet.put(roleName, concepts);
			}
		}
		
		return returnSet;
	}
	
	
	/**This method gets all topics, which are children of an association with a specific type. It is assumed, 
	 * 	that there is an instance of an association type, which associates a parent topic and child topics.
	 * 
	 *  Only associations in the provided scope are taken into account.
	 * @param parent	The parent topic.
	 * @param assocType	The name of the association type connecting parent and children.
	 * @param scope		The scope the association has to be in.
	 * @return			Set of child topics, or null if the association type is not defined.
	 */
	private Set<Topic> getChildTopicsOfAssociation(Topic parent, String assocType, Scope scope){
		
		Set<Topic> children = new HashSet<>();	
		
		Topic assocTypeTopic = this.getTmManager().getDefinedAssociationType(assocType);
		// Null means the association type is undefined. An empty set means the parent simply has
		// no children in this scope.
		if (assocTypeTopic==null) return null;
		
		Topic arParent 		= this.getTmManager().getDefinedAssociationRoleType("parent");
		Topic arChild 		= this.getTmManager().getDefinedAssociationRoleType("child");
		
		Map<AssociationRole, ce.tm4scholion.tm.Association> assocs = parent.getAssociatedAssociations();
		
		for (Iterator<AssociationRole> it = assocs.keySet().iterator(); it.hasNext();) {
			AssociationRole ar = it.next();
			// Only associations where parent plays the "parent" role, have the requested type and
			// lie in exactly this scope are followed.
			if(ar.getType().equals(arParent)){
				if(assocs.get(ar).getType().equals(assocTypeTopic)){
					if(assocs.get(ar).getScope().equals(scope)){
						ce.tm4scholion.tm.Association a = assocs.get(ar);				// association connects parent and child
						Topic child = null;
						Map<AssociationRole, Topic> topics = a.getAssociatedTopics();
						for (Iterator<AssociationRole> tIt = topics.keySet().iterator(); tIt.hasNext();) {
							AssociationRole current = tIt.next();
							if(current.getType().equals(arChild)){											
								child = topics.get(current);
								if(child!=null){
									children.add(child);						
								}
							}
						}
					}
					
				}
			}
			
		}
		return children;
	}
	
	/**
	 * Gets all attribute values of attributes specified in Topic Map model that are assigned to a specific topic instance.
	 * @param assocType	The Topic Maps type of association between attribute role topic and specific topic, for which all attribute roles shall 
	 * 					be retrieved.
	 * @param ar4Attrib	The Topic Map type of role for the attribute topic.
	 * @param ar4T		The Topic Map type of role for the M1-model element topic.
	 * @param t			The M1 model element which contains the attributes.
	 * @param scope		The attribute assoc has to be in this scope in order to specify an attribute.
	 * @return			A set of all attribute values of all attributes that specify the provided M1 model element.
	 */
	private Set<String> getAttributeValuesFromTM(String assocType, String ar4Attrib, String ar4T, Topic t, Scope scope){
		
		Topic tAssocType = this.getTmManager().getDefinedAssociationType(assocType);
		Topic tAr4Attrib 	= this.getTmManager().getDefinedAssociationRoleType(ar4Attrib);
		Topic tAr4Concept 	= this.getTmManager().getDefinedAssociationRoleType(ar4T);
		
		HashSet<String> attributes = new HashSet<>();
		
		if(tAssocType !=null && tAr4Attrib!=null && tAr4Concept!=null){
			for (Iterator<AssociationRole> i = t.getRolesPlayed().iterator(); i.hasNext();) {
				AssociationRole ar = i.next();
				// An association without a scope is skipped, as is one whose scope is not equal to
				// the requested one. M1 and M0 attributes therefore never mix.
				if(ar.getParent().getScope()==null || !(ar.getParent().getScope().equals(scope))){
					continue;
				}
				// The association must have the requested type, and t must play the ar4T role in
				// it, for example the "authored" side of hasAuthor.
				if(!ar.getType().equals(tAr4Concept) || !ar.getParent().getType().equals(tAssocType)){
					continue;
				}							// we have found an attribute assoc (e.g. hasAuthor)
				for (Iterator<AssociationRole> arIt = ar.getParent().getAssociatedTopics().keySet().iterator(); arIt.hasNext();) {
					AssociationRole curAr = arIt.next();
					if(curAr.getType().equals(tAr4Attrib)){
					// Only the first topic name of each attribute player is taken as its value.
					attributes.add(curAr.getPlayer().getTopicNames().iterator().next().getValue());
					}
				}
			}
		}

		return attributes;
	}
	
	/**
	 * Gets the attribute value of attribute specified in Topic Map model that are assigned to a specific topic instance. If there are
	 * more than one values for the specific attribute type, a null value is returned.
	 * @param assocType	The Topic Maps type of association between attribute role topic and specific topic, for which all attribute roles shall 
	 * 					be retrieved.
	 * @param ar4Attrib	The Topic Map type of role for the attribute topic.
	 * @param ar4T		The Topic Map type of role for the M1-model element topic.
	 * @param t			The M1 model element which contains the attributes.
	 * @param scope		The attribute assoc has to be in this scope in order to specify an attribute.
	 * @return			The attribute value of the attribute that specifies the provided M1 model element or null if there are none or more than one.
	 */
	private String getAttributeValueFromTM(String assocType, String ar4Attrib, String ar4T, Topic t, Scope scope) {
		
		Set<String> attributes = this.getAttributeValuesFromTM(assocType, ar4Attrib, ar4T, t, scope);
		// Only exactly one distinct value counts. Two attribute topics named "A" and "B" give size
		// 2 and null. Two topics both named "A" collapse in the set to size 1 and return "A". With
		// none, null is returned and callers leave the field unchanged.
		if(attributes.size()==1){
			return attributes.iterator().next();
		}
		else{
			return null;
		}
		
	}
	
	/**
	 * Creates a {@link mane.metamodel.Concept} from every M1-layer model element topic of the model.
	 * Additionally creates {@link mane.metamodel.RootRealisation} objects defined for this concept.
	 */
	private void setValidConceptsFromTopicMap(){

		for (Iterator<Topic> i = this.getM1ModelElements().iterator(); i.hasNext();) {	// Set all valid concepts from TM 
			Topic curT = i.next();
			String conceptName = curT.getTopicNames().iterator().next().getValue();	
			
			Concept c = ObjectCreator.createConcept(conceptName, this.getMmManager());			// create new concept objects recognized from Topic Map
			
			// Valid concepts are keyed by type, so a second element topic with the same type
			// replaces the first.
			this.getMmManager().getValidConcepts().put(c.getType(), c);										// put created concept into metamodel's valid concepts
			
			// Author and owner are read in the M1 scope here; the M0 pass reads them in the M0
			// scope.
			this.setAuthorOfConcept(c, curT, this.getM1Scope());
			this.setOwnerOfConcept(c, curT, this.getM1Scope());
			
			c.setTmRep(curT);																				// set associated Topic Map representation for this concept
			
			createValidRootRealisations(curT, c);	
		}
	}
	
	/**
	 * 	Creates a root realisation object for every instance of a root realisation used by concept c to which 
	 * 	correspond the M1-model element topic type tConcept.
	 * @param tConcept	Topic Map representation of a M1-layer type topic of a concept.
	 * @param c			Concept created from M1-layer concept type tConcept.
	 */
	private void createValidRootRealisations(Topic tConcept, Concept c) {
		Iterator<Topic> rTit = this.getRootRealisationsForConcept(tConcept).iterator();
		while (rTit.hasNext()) {
			Topic realType = rTit.next();
			String rootReal = realType.getTopicNames().iterator().next().getValue();
			
			RootRealisation rR = ObjectCreator.createRootRealisation(c, rootReal);
			c.getValidRealisations().add(rR);
			
			// The root realisation is registered on the concept before its sub-realisations are
			// created from it.
			createValidRealisations(rR, realType, tConcept);
		}
		
	}
	
	/**
	 * Creates {@link mane.metamodel.Realisation} objects, which are valid for concept c (from which tConcept is derived) and a rR root
	 * realisation type (from which rootType is taken).
	 * @param rReal		The root realisation, for which subRealisations shall be created.
	 * @param realType	The Topic Map representation, from which the root realisation is derived.
	 * @param tConcept	Topic Map Representation of concept, from which a concept in M1 is derived.
	 */
	private void createValidRealisations(RootRealisation rReal, Topic realType, Topic tConcept) {
		//TODO Check Scope Treatment
		Iterator<Topic> subRIt = this.getRealisations4RootRealisation(realType, tConcept).iterator();
		while (subRIt.hasNext()) {
			Topic subType = subRIt.next();
			String subReal = subType.getTopicNames().iterator().next().getValue();
			
			Realisation r = ObjectCreator.createRealisation(rReal.getParent(), subReal);
			rReal.getValidRealisationTypes().add(r);
			// Each realisation is stored twice: under its root realisation, and in the concept's
			// own list of valid realisations.
			rReal.getParent().getValidRealisations().add(r);
		}
		
	}

	/**
	 * Sets all M0-layer concepts contained in M1-layer metamodel from Topic Map, whose root topic instances can be of any valid 
	 * concept type defined in model {@link mane.metamodel.Model} model.
	 * @param model		The Topic Map representation of an M0-layer model instance for any concept or association!	
	 */
	private void setConceptsFromTopicMap(Topic model){// Set all modelInstance concepts from TM
		Iterator<Topic> i = this.getM0ModelElements(model).iterator();
		while (i.hasNext()) {
			Topic tConcept = i.next();
			// The concept type is the first name of the instance topic's type. The instance's own
			// name is a separate value.
			String conceptType = this.getTmManager().getTypeOf(tConcept).getTopicNames().iterator().next().getValue(); 
			
			Concept c = ObjectCreator.createConcept(conceptType, this.getMmManager());
			
			// If the topic has no name set, the concept keeps no name.
			if(tConcept.getTopicNames() != null){
				String cName = tConcept.getTopicNames().iterator().next().getValue(); 
				c.setName(cName);
			}
			
			c.setTmRep(tConcept);
			
			this.setAuthorOfConcept(c, tConcept, this.getM0Scope());
			this.setOwnerOfConcept(c, tConcept, this.getM0Scope());
			
			this.setRealisations(c, tConcept);
			
			this.getMmManager().addConcept(c);
		}
	}
	
	/**
	 * Sets the author-value for provided concept, from provided Topic Map representation, if it is
	 * contained in provided scope. If there is more than one hasAuthor association with an author
	 * role for the provided tConcept, no author is set.
	 * 
	 * @param c			Concept owning author value.
	 * @param tConcept	Topic Map representation of provided concept.
	 * @param scope		The scope within, which the author is retrieved.
	 */
	private void setAuthorOfConcept(Concept c, Topic tConcept, Scope scope) {
		String a = this.getAttributeValueFromTM("hasAuthor", "author", "authored", tConcept, scope);
		if(a != null) {
			c.setAuthor(a);
		}
		
	}
	/**
	 * Sets the owner-value for the provided concept, from the provided Topic Map representation, if it is
	 * contained in provided scope. If there is more than one hasOwner association for provided tConcept,
	 * no owner is set.
	 * @param c			Concept owning owner value.
	 * @param tConcept	Topic Map representation of provided concept.
	 * @param scope		The scope within, which the owner is retrieved.
	 */
	private void setOwnerOfConcept(Concept c, Topic tConcept, Scope scope) {
		String o = this.getAttributeValueFromTM("hasOwner", "owner", "owned", tConcept, scope);
		if(o != null) {
			c.setOwner(o);
		}
		
	}

	/**	
	 * Sets realisations from occurrences of provided tConcept Topic to provided concept object.
	 * @param c			The Concept derived from tConcept.
	 * @param tConcept	The M0-layer topic representing a model element in a model instance, to which we want to assign realisations to.
	 */
	private void setRealisations(Concept c, Topic tConcept) {
		if(tConcept.getOccurrences()!=null){										// create Attributes, based on occurrences of the current instance element
			for (Iterator<Occurrence> oIt = tConcept.getOccurrences().iterator(); oIt.hasNext();) {
				Occurrence o = oIt.next();
				String type = o.getType().getTopicNames().iterator().next().getValue();
				String data = o.getValue();
				// An unscoped occurrence is passed with true, and an M0-scoped one with false.
				// Occurrences in any other scope are ignored.
				if(o.getScope()==null){
					c.addRealisation(type, data, o, true);
				}
				else if(o.getScope().equals(this.getM0Scope())){
				c.addRealisation(type, data, o, false);
				}
			}
		}
	}

	/**
	 * Creates the valid associations from the Topic Map representations of root association types.
	 */
	private void setValidAssociationsFromTopicMap() {

		for (Iterator<Topic> it = this.getM1AssocTypeTopics().iterator(); it.hasNext();) {
			Topic curAssoc = it.next();
			String assocName = curAssoc.getTopicNames().iterator().next().getValue();
			
			// The association class is named by the package name plus the topic name. The topic
			// name must therefore match a generated class, and that class must be an Association
			// for the cast to succeed.
			Association a = (Association)ObjectCreator.createObject(this.getMmManager().getPackageName()+"."+assocName, this.getMmManager().getClass().getClassLoader());
			
			// Valid associations are likewise keyed by type, so a later topic with the same type
			// replaces the earlier one.
			this.getMmManager().getValidAssociations().put(a.getType(), a);
			a.setValidRep(curAssoc);
			
			// Root roles must exist before valid combinations are built, since
			// createValidRCCombinations looks each role up by name with getValidRootRole.
			createValidRootRoles(a, curAssoc);
			createValidCombinations(a, curAssoc);
		}
		
	}
	
	/**
	 * Creates all root roles from Topic Map representations for provided association type, which specifies ir.
	 * @param a			Association object derived from an M1-layer topic.
	 * @param tAssoc	The M1-layer association topic type for which tAssoc defines valid root roles.
	 */
	private void createValidRootRoles(Association a, Topic tAssoc) {
		
		Iterator<Topic> rRoleIt = this.getAssociationRootRoles(tAssoc).iterator();
		Topic cardAR = this.getTmManager().getDefinedAssociationRoleType("card");
		Topic subOOAR = this.getTmManager().getDefinedAssociationRoleType("subOccurOnce");
		RootRole rRole = null;
		
		while (rRoleIt.hasNext()) {
			String card = "";
			boolean subOccurOnce = false;
			Topic curRole = rRoleIt.next();
			Map<AssociationRole, Topic> map = this.getRootRoleAttributes(tAssoc, curRole);
			String roleName = curRole.getTopicNames().iterator().next().getValue();
			for (Iterator<AssociationRole> arIt = map.keySet().iterator(); arIt.hasNext();) {
				AssociationRole ar = arIt.next();
				if(ar.getType().equals(cardAR)){
					card = map.get(ar).getTopicNames().iterator().next().getValue();				
				}
				else if(ar.getType().equals(subOOAR)){
					// Only the exact string "true" sets the flag. Any other name, or a missing
					// subOccurOnce role, leaves it false. card stays the empty string when no card
					// role is present.
					subOccurOnce = map.get(ar).getTopicNames().iterator().next().getValue().equals("true");
				}
			}
			rRole = ObjectCreator.createRootRole(a, roleName, card, subOccurOnce);
			rRole.setSubOccurOnce(subOccurOnce);
			a.getValidRootRoles().add(rRole);		
			
			this.createValidRoles(rRole, curRole, tAssoc);
		}
		
	}
	
	/**
	 * Creates all subtype roles for provided RootRole and the rRoleT as its Topic Maps representation.
	 * @param rRole		Created RootRole.
	 * @param rRoleT	The M1-layer topic from which the RootRole derives.
	 * @param assoc		The association topic, which contains rRoleT..
	 */
	private void createValidRoles(RootRole rRole, Topic rRoleT, Topic assoc) {
		Iterator<Topic> subRIt = this.getRoles4RootRole(assoc, rRoleT).iterator();
		Role role = null;
		
		while (subRIt.hasNext()) {
			String roleName = subRIt.next().getTopicNames().iterator().next().getValue();
			role = ObjectCreator.createRole(roleName);
			
			rRole.getValidRoles().add(role);				
		}
		
	}
	
	/**
	 * Creates all valid combinations of provided valid association type a for tAssoc as its topic type representation.
	 * @param a			The association type created from tAssoc.
	 * @param tAssoc	The M1-layer association topic type.
	 */
	private void createValidCombinations(Association a, Topic tAssoc) {
		Iterator<Topic> vCIt = this.getAssociationVCs(tAssoc).iterator();
		ValidCombination vC = null;
		
		while (vCIt.hasNext()) {
			Topic curVC = vCIt.next();							// Topic Map type of a valid combination
			vC = ObjectCreator.createValidCombination(a);
			a.getValidCombinations().add(vC);
			this.createValidRCCombinations(vC, curVC);
		}
		
	}
	
	
	/**
	 * Creates all valid role-concept combinations of previously created ValidCombination vC and its associated topic type representation VCT.
	 * @param vC	ValidCombination.
	 * @param vCT	Topic Map representation of ValidCombination vC.
	 */
	private void createValidRCCombinations(ValidCombination vC, Topic vCT){
		RoleConceptCombination rCC = null;
		Set<RoleConceptCombination> rCCs = new HashSet<>();
		RootRole rRole = null;
		
		Map<String, Set<String>> rCCsOfVC = this.getRCCsOfVC(vCT);
		Set<Concept> cS = null;
		for (Iterator<String> i = rCCsOfVC.keySet().iterator(); i.hasNext();) {							
			String roleName = i.next();									
			// The root role is found by name among the roles the association created in
			// createValidRootRoles.
			rRole = vC.getParent().getValidRootRole(roleName);
			
			cS = this.getValidConcepts(rCCsOfVC.get(roleName));
			
			rCC = ObjectCreator.createRoleConceptCombination(rRole, cS, vC);
			
			rCCs.add(rCC);
		}
		
		vC.setCombs(rCCs);
	}
	
	/**
	 * Gets the set of all {@link mane.metamodel.Manager#getValidConcepts()} for provided concept names.
	 * @param concepts	Set with String containing names of concepts.
	 * @return			Set containing all concepts for valid concepts contained in parameter concepts.
	 */
	private Set<Concept> getValidConcepts(Set<String> concepts){
		Iterator<String> cIt = concepts.iterator();
		HashSet<Concept> cS = new HashSet<>();
		while (cIt.hasNext()) {
			String conceptType = cIt.next();
			// Names that do not match a registered valid concept are dropped without error.
			Concept validC = this.getMmManager().getValidConcepts().get(conceptType);
			if(validC!=null){
				cS.add(validC);
			}
		}
		return cS;
	}
	
	/**
	 * Generates all associations (that are derived from Topic Map associations) on M0-layer, which are contained in the model instance.
	 * @param model	M0-layer representation of {@link mane.metamodel.Model} model as its Topic Map representation.
	 */
	private void setAssociationsFromTopicMap(Topic model) {
		
		// first get all association instances for the currently set model
		Set<ce.tm4scholion.tm.Association> assocs = this.getModelInstanceAssociations(model);	
		
		for (Iterator<ce.tm4scholion.tm.Association> aIt = assocs.iterator(); aIt.hasNext();) {			// Set all associations
			Set<Manager.RoleConcept> rCS = new HashSet<>();
			ce.tm4scholion.tm.Association curA = aIt.next();
			
			Set<AssociationRole> assocRoles = curA.getRoles();	
			for (Iterator<AssociationRole> arIt = assocRoles.iterator(); arIt.hasNext();) {
				AssociationRole ar = arIt.next();
				Topic player = ar.getPlayer();
				Concept c = this.getMmManager().getConceptBy(player);
				
				// Each role is recorded under the first name of its role type, paired with the
				// concept found for its player.
				Manager.RoleConcept rC = new Manager.RoleConcept(ar.getType().getTopicNames().iterator().next().getValue(), c);
				rCS.add(rC);
			}
			
			Association mm_A = this.getMmManager().generateAssociation(curA.getType().getTopicNames().iterator().next().getValue(),rCS);
			mm_A.setTmRep(curA);
		}
	}
	
	/**
	 * Gets a set of all Topic Map associations which derive from M0-model isntance elements.
	 * @param modelInstance	Topic Map representation of model instance.
	 * @return	Set of all M0-model level model instances as Topic Map representations.
	 */
	private Set<ce.tm4scholion.tm.Association> getModelInstanceAssociations(Topic modelInstance) {
		Set<ce.tm4scholion.tm.Association> assocs = new HashSet<>();
		// Candidates are all M0-scoped associations. Only those whose every player is an instance
		// of an M1 concept are kept.
		for (Iterator<ce.tm4scholion.tm.Association> i = this.getTmManager().getAssocsFromScope(this.getM0Scope()).iterator(); i.hasNext();) {
			ce.tm4scholion.tm.Association a = i.next();
			if(this.onlyAssociatesMIs(a)){
				assocs.add(a);
			}
		}
		
		return assocs;
	}
	
	/**
	 * A Topic Map association incorporates only model instance elements, if every element associated in this association
	 * is of topic type, which is part of M1-layer.
	 * @param a	The Topic Map representation a potential model instance element.
	 * @return	True if all associated topics are of M1-type. False, else.
	 */
	private boolean onlyAssociatesMIs(ce.tm4scholion.tm.Association a) {
		for (Iterator<AssociationRole> i = a.getAssociatedTopics().keySet().iterator(); i.hasNext();) {
			AssociationRole ar = i.next();								// get association roles
			Topic m1Type = this.getTmManager().getTypeOf(ar.getPlayer());
			if(m1Type==null) return false;
			else{														// made it this far so there is a type topic
				// A player counts as a model instance element only if its type has a type of its
				// own, and that type is the metamodelConcept topic. One failing player excludes
				// the whole association. An association with no roles passes.
				if(this.getTmManager().getTypeOf(m1Type)==null){		// a type topic without a type of its own is not a model instance element
					return false;
				}
				else if(this.getTmManager().getTypeOf(m1Type).equals(this.getTmManager().getTopicType("metamodelConcept"))){ // a Topic Map typing hierachy for model instances must always end with a type that has type metamodelConcept
					continue;
				}
				else{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sets the M1-model name with the name of the set model topic in the topic map. Note that the
	 * name of the model topic must be the same as the model name provided in the generated source code.
	 */
	private void setModelAttributes_InM1(){
		Topic model = this.getModelTopic();
		// The first topic name of the model topic becomes the M1 model name.
		this.getMmManager().setModelName_InM1(model.getTopicNames().iterator().next().getValue());
		this.setModelVersion_InM1(model);
		this.setModelAuthor_InM1(model);
	}
	
	/**
	 * Sets the version of the model represented by provided model topic.
	 * @param model	This is a topic representing the model.
	 */
	private void setModelVersion_InM1(Topic model) {
		
		Set<Topic> tSet = getChildTopicsOfAssociation(model, "hasVersion", this.getM1Scope()); 
		// Several version topics are treated as an error and no version is set. With none, the
		// version is also left unset.
		if(tSet.size()>1){
			logger.error("Error: More than 1 version attribute exists in Topic Map for this model!");
			return;
		}
		else if(!tSet.isEmpty()){
			Topic version = tSet.iterator().next();
			this.getMmManager().setVersion_InM1(version.getTopicNames().iterator().next().getValue());
		}
	}
	
	/**
	 * Sets the model author for the M1-layer (Model) from topic map.
	 * @param model	Topic topic representing a model in the topic map.
	 */
	private void setModelAuthor_InM1(Topic model) {
		String a = this.getAttributeValueFromTM("hasAuthor", "author", "authored", model, this.getM1Scope());
		if(a!=null) this.getMmManager().setAuthor_InM1(a);
	}
	
	/**
	 * Sets modelInstance Name, author, version from Topic Map.
	 * @param modelInstance Topic representing model instance in topic map.
	 */
	private void setModelAttributes_InM0(Topic modelInstance) {
		
		// With a null instance topic the manager is left untouched.
		if(modelInstance!=null){
			this.getMmManager().setTmRep(modelInstance);
			
			String modelInstName =modelInstance.getTopicNames().iterator().next().getValue();
			this.getMmManager().setMInstanceName(modelInstName);
			
			String a = this.getAttributeValueFromTM("hasAuthor", "author", "authored", modelInstance, this.getM0Scope());
			if(a!=null) this.getMmManager().setMIAuthor(a);
			
			// The version reuses the generic hasVersion parent/child association. The model
			// instance plays "parent", and the value comes from the player of "child". This
			// matches how setModelVersion_InM1 reads the M1 version through
			// getChildTopicsOfAssociation.
			String v = this.getAttributeValueFromTM("hasVersion", "child", "parent", modelInstance, this.getM0Scope());
			if(v!=null) this.getMmManager().setMIVersion(v);
		}
	}
	
	/**
	 * Maps from Topic Map to M1-layer: This means, getting all required topic types and associations from
	 * Topic Map, generating generated classes from them and mapping all information from TM into respective
	 * generated classes.
	 * 
	 * For this to work the source code package for generated classes must be set before calling the method.
	 */
	public void mapTMtoModel(){
		
		// Order matters. Concepts must be registered before associations, because valid
		// role-concept combinations look up concepts by name in getValidConcepts. Any name not
		// found there is silently dropped, so reversing these calls would leave every combination
		// with an empty concept set.
		this.setModelAttributes_InM1();
		this.setValidConceptsFromTopicMap();
		this.setValidAssociationsFromTopicMap();
	}
	
	/**
	 * Maps from Top Map to M0-layer: This means getting all model instance elements from TM, generating model instance
	 * elements for user and setting all values of generated instances into appropriate classes.
	 * The instances of {@link mane.metamodel.Association}, {@link mane.metamodel.Concept} and {@link mane.metamodel.Model} are generated.
	 * @param modelName	Name of the model instance to map.
	 */
	public void mapTMtoModelInstance(String modelName){
		
		Topic modelInstance = this.getModelInstance(modelName);
		// An unknown model name logs an error, and nothing is mapped.
		if (modelInstance==null){
			logger.error("Could not retrieve model instance: "+modelName+" from Topic Map! An instance with such a name does not exist!");
			return;
		}
		// Concepts are added before associations because setAssociationsFromTopicMap resolves each
		// role player through getConceptBy. That lookup can only find concepts that
		// setConceptsFromTopicMap has already added.
		this.setModelAttributes_InM0(modelInstance);
		this.setConceptsFromTopicMap(modelInstance);
		this.setAssociationsFromTopicMap(modelInstance);
	}

}

package mane.metamodel;

import ce.tm4scholion.tm.AssociationRole;
import ce.tm4scholion.tm.Manager.RoleTopic;
import ce.tm4scholion.tm.Occurrence;
import ce.tm4scholion.tm.Scope;
import ce.tm4scholion.tm.Topic;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Maps the metamodel (M1) and model (M0) held by the mm Manager into the topic map of the tm
 * Manager. The M1 layer is written first because the M0 layer refers to topics created there.
 */
public class M2TMMapper extends Mapper{
	
	
	private Topic metamodelConcept;
	private Topic metamodelAssociation;
	private Topic metamodel;
	private Topic metamodelVersion;
	
	protected static Logger logger = Logger.getLogger(M2TMMapper.class);
	
	/**
	 * Builds a fresh topic map. The tm Manager must be set before generateMetaElements, which
	 * creates the meta topics and association types in it.
	 */
	public M2TMMapper(String modelName, String modelVersion, Manager mmManager){
		setModelName(modelName);
		setModelVersion(modelVersion);
		setMmManager(mmManager);
		setTmManager(new ce.tm4scholion.tm.Manager());
		generateMetaElements();
	}
	
	/**
	 * Reuses an existing topic map. The meta topics are only looked up by name here, not created,
	 * so that map must already hold them.
	 */
	public M2TMMapper(String modelName, String modelVersion, Manager mmManager, ce.tm4scholion.tm.Manager tmManager){
		super(modelName, modelVersion, mmManager, tmManager);
		metamodel = getTmManager().getTopicType("metamodel");
		metamodelConcept = getTmManager().getTopicType("metamodelConcept");
		metamodelAssociation = getTmManager().getTopicType("metamodelAssociation");
		metamodelVersion = getTmManager().getTopicType("metamodelVersion");
	}
	
	
	/**
	 * Method to generate those topics, which are needed to describe 
	 * the meta layer of the model
	 * (add them as topics, create needed assocTypes)
	 */
	private void generateMetaElements(){
		//TODO save them, if they don't already exist in the topicMap
		metamodel = getTmManager().addTopic("metamodel");
		metamodelConcept = getTmManager().addTopic("metamodelConcept");
		metamodelAssociation = getTmManager().addTopic("metamodelAssociation");
		metamodelVersion = getTmManager().addTopic("metamodelVersion");
		
		//add association types
		Set<String> roles = new HashSet<String>();
		// These role names must match the ones defineRoleHasAttributesAssociation uses: assocRole,
		// card and subOccurOnce.
		roles.add("assocRole");
		roles.add("card");
		roles.add("subOccurOnce");
		getTmManager().defineAssociationType("roleHasAttributes", roles);
		
		roles.clear();
		roles.add("parent");
		roles.add("child");
		// The four structural association types share the same parent/child role pair.
		getTmManager().defineAssociationType("hasVCs", roles);
		getTmManager().defineAssociationType("hasRoles", roles);
		getTmManager().defineAssociationType("hasAssocs", roles);
		getTmManager().defineAssociationType("hasVersion", roles);
				
		roles.clear();
		roles.add("author");
		roles.add("authored");
		getTmManager().defineAssociationType("hasAuthor", roles);
		
		roles.clear();
		roles.add("owner");
		roles.add("owned");
		getTmManager().defineAssociationType("hasOwner", roles);
		
		roles.clear();
		roles.add("assocRole");
		roles.add("elementType");
		getTmManager().defineAssociationType("validRoleConceptCombination", roles);
		
		roles.clear();
		roles.add("realType");
		roles.add("elementType");
		getTmManager().defineAssociationType("validConceptRealisation", roles);
		
		roles.clear();
		roles.add("model");
		roles.add("element");
		getTmManager().defineAssociationType("hasElements", roles);
		
	}
	
	
	/**
	 * Returns the concept topic with the given name, creating it as a
	 * metamodelConcept instance if needed, and registers it as an element
	 * of the model in M1 scope.
	 * @param name
	 * @return
	 */
	private Topic addConceptInstance(String name){
		// An existing concept topic is reused. It is still passed to addElemToHasElements, which
		// adds it only if it is not yet a member.
		Topic newElement = getConceptInstance(name);
		if(newElement==null){
			newElement = getTmManager().addTopic(name);
			getTmManager().setTypeInstance(newElement, metamodelConcept);
			getTmManager().registerTopicType(newElement);
		}
		
		addElemToHasElements(newElement, getModelTopic(), getM1Scope());
		return newElement;
	}
	
	
	/**
	 * Returns the instance of type with the given name,
	 * instantiating it if it doesn't exist yet.
	 * @param name
	 * @param type
	 * @return
	 */
	protected Topic instantiateElement(String name, Topic type){
		// Get-or-create: a second call with the same name and type returns the same topic.
		Topic instance = getTmManager().getInstanceOfBy(name, type);
		if(instance == null){
			instance = getTmManager().addTopicOfType(name, type);
		}
		return instance;
	}
	
	
	/**
	 * Instantiates a topic without a name of the given type.
	 * @param type
	 * @return
	 */
	protected Topic instantiateElement(Topic type){
		// Unlike the named overload, there is no lookup, so every call adds a new unnamed topic.
		return getTmManager().addTopicOfType(null, type);
	}
	
	
	/**
	 * Instantiates a topic with the given name as instance of type
	 * within the given scope.
	 * @param name
	 * @param type
	 * @param scope
	 * @return
	 */
	protected Topic instantiateElement(String name, Topic type, Scope scope){
		// There is no lookup either: every call adds a new topic, typed within the given scope.
		Topic instance = getTmManager().addTopic(name);
		getTmManager().setTypeInstance(instance, type, scope);
		return instance;
	}
	
	
	/**
	 * Searches the hasElements associations in all scopes containing the
	 * model topic for a topic whose first name equals name.
	 * @param name
	 * @return the topic found, or null
	 */
	private Topic getConceptInstance(String name){
		// Every player of every hasElements association is checked, including the topic in the
		// model role. Only each player's first name is compared, and every player must have at
		// least one name, or next() throws.
		Iterator<Scope> i = getTmManager().getScopesWhereContextContains(getModelTopic()).iterator();
		while(i.hasNext()){
			Scope curS = i.next();
			ce.tm4scholion.tm.Association a = getHasElementsAssoc(curS);
			if(a != null){
				Iterator<Topic> tI = a.getAssociatedTopics().values().iterator();
				while(tI.hasNext()){
					Topic curT = tI.next();
					if(curT.getTopicNames().iterator().next().
							getValue().equals(name)){
						return curT;
					}
				}
			}
		}
		return null;
	}

	
	
	
	
	/**
	 * Records modelElem as an element of the current model instance
	 * in M0 scope.
	 * @param modelElem
	 */
	protected void addModelElement(Topic modelElem){
		// Until mapModelAttributes_InM0 has set the model instance, and for a null element, this
		// call does nothing.
		Topic modelInstance = getMmManager().getTmRep();
		if(modelInstance == null || modelElem == null){
			return;
		}
		addElemToHasElements(modelElem, modelInstance, getM0Scope());
		return;
	}
	
	
	/**
	 * Adds elem to the hasElements association of the given scope,
	 * creating the association with model if it doesn't exist yet.
	 * @param elem
	 * @param model
	 * @param scope
	 */
	private void addElemToHasElements(Topic elem, Topic model, Scope scope){
		Topic arElement = getTmManager().getDefinedAssociationRoleType("element");
		//model could be the Model Instance or a M1 Context in our case
		ce.tm4scholion.tm.Association a = getHasElementsAssoc(scope);
		// There are three cases. If the association already holds elem, nothing changes. If it
		// exists without elem, an element role is appended and the model argument is ignored. If
		// no hasElements association exists in this scope, one is created with model and elem.
		// This assumes at most one per scope.
		if(a != null 
				&& !a.getAssociatedTopics().values().contains(elem)){
			AssociationRole newAr = a.newAssociationRole();
			newAr.setType(arElement);
			newAr.setPlayer(elem);
		}else if(a == null){
			Set<RoleTopic> rolesPlayed = new HashSet<RoleTopic>();
			rolesPlayed.add(new RoleTopic("model", model));
			rolesPlayed.add(new RoleTopic("element", elem));
			ce.tm4scholion.tm.Association newA = getTmManager().associate("hasElements", rolesPlayed);
			newA.setScope(scope);
		}
		return;
	}
	
	
	/**
	 * Removes modelElem from the hasElements association in M0 scope.
	 * @param modelElem
	 */
	protected void removeModelElement(Topic modelElem){
		Topic modelInstance = getMmManager().getTmRep();
		if(modelInstance == null){
			return;
		}
		// Only the M0 hasElements association is searched, and only when modelElem plays a role in
		// it.
		ce.tm4scholion.tm.Association a = getHasElementsAssoc(getM0Scope());
		if(a != null 
				&& a.getAssociatedTopics().values().contains(modelElem)){
			//disassociate modelElem from this instance
			//TODO should be done more elegantly here
			Iterator<AssociationRole> i = a.getAssociatedTopics().keySet().iterator();
			while(i.hasNext()){
				AssociationRole ar = i.next();
				if(ar.getType().equals(getTmManager().getDefinedAssociationRoleType("element"))
						&& ar.getPlayer().equals(modelElem)){
					a.removeAssociationRole(ar);
					// Once fewer than two roles remain, only the model role is left, so the whole
					// association is removed.
					if(a.getAssociatedTopics().keySet().size() < 2){
						getTmManager().disassociate(a);
					}
				}
			}	
		}
		return;
	}
	
	
	
	
	
	protected ce.tm4scholion.tm.Association getHasElementsAssoc(Scope scope){
		return getTmManager().getAssociationBy("hasElements", scope);
	}
	
	
	protected ce.tm4scholion.tm.Association getHasAssocsAssoc(Scope scope){
		return getTmManager().getAssociationBy("hasAssocs", scope);
	}
	
	
	
	/**
	 * This method adds the topic of this AssociationType 
	 * @param vA
	 * @return 
	 */
	private Topic addAssociationInstance(Association vA){
		//TODO assumed, that there won't be any other assocType with the same name
		
		Topic assocType = defineAssociationTypeInM1(vA);
		// The association type topic must exist first; the next two calls link it into hasAssocs,
		// hasRoles and the valid combination part.
		defineHasAssocsAssociation(getModelTopic(), assocType);
		defineAssociationTypeScopeInM1(vA, assocType);
		
		//add VC part
		defineValidCombinationScope(vA, assocType);
		
		return assocType;
	}
	
	
	/**
	 * Defines the association type of vA with its root roles and marks it
	 * as a metamodelAssociation.
	 * @param vA
	 * @return
	 */
	private Topic defineAssociationTypeInM1(Association vA){
		Set<String> roles = new HashSet<String>();
		Iterator<RootRole> rRIt = vA.getValidRootRoles().iterator();
		while(rRIt.hasNext()){
			roles.add(rRIt.next().getRoleName());
		}
		Topic assocType = getTmManager().defineAssociationType(vA.getType(), roles);
		// The type check keeps repeated mapping of the same type from adding a second
		// metamodelAssociation typing.
		if(!getTmManager().topicIsInstanceOf(assocType, metamodelAssociation)){
			getTmManager().setTypeInstance(assocType, metamodelAssociation);
		}
		return assocType;
	}
	
	
	/**
	 * 
	 * @param vA
	 * @param assocType
	 */
	private void defineAssociationTypeScopeInM1(Association vA, Topic assocType){
		//associate all roles of the association type with a hasRoles association
		Iterator<RootRole> it = vA.getValidRootRoles().iterator();
		while(it.hasNext()){
			RootRole rR = it.next();
			//get the assoc role that represents the rR
			Topic assocRole = getTmManager().getDefinedAssociationRoleType(rR.getRoleName());
			//use this assoc role in the hasRoles association to represent the defined
			//assoc role
			defineHasRolesAssociation(assocType, assocRole);
			
			// Sub-roles and role attributes go into the association type's own M1 scope, not the
			// general M1 scope.
			if(rR.hasValidRoles()){
				//store the valid roles in a supertype -subtype relation
				concretizeRootRole(assocRole, rR.getValidRoleNames(), getM1Scope(assocType));
			}
			
			//build the roleHasAttributes association -- associating
			//an assocRole topic with its attributes
			defineRoleHasAttributesAssociation(getM1Scope(assocType), assocRole, rR);
		}
	}
	
	
	/**
	 * 
	 * @param modelType
	 * @param assocType
	 */
	protected void defineHasAssocsAssociation(Topic modelType, Topic assocType){
		Topic arElement = getTmManager().getDefinedAssociationRoleType("child");
		ce.tm4scholion.tm.Association a1 = getHasAssocsAssoc(getM1Scope());
		// This follows the same pattern as addElemToHasElements. The parent is only set when the
		// association is first created, and later types are appended as child roles.
		if(a1 != null 
				&& !a1.getAssociatedTopics().values().contains(assocType)){
			AssociationRole newAr = a1.newAssociationRole();
			newAr.setType(arElement);
			newAr.setPlayer(assocType);
		}
		else if(a1 == null){
			Set<RoleTopic> rolesPlayed = new HashSet<RoleTopic>();
			rolesPlayed.add(new RoleTopic("parent", modelType));
			rolesPlayed.add(new RoleTopic("child", assocType));
			ce.tm4scholion.tm.Association newA = getTmManager().associate("hasAssocs", rolesPlayed);
			newA.setScope(getM1Scope());
		}
		return; 
	}
	
	
	/**
	 * 
	 * @param assocType
	 * @param assocRole
	 */
	protected void defineHasRolesAssociation(Topic assocType, Topic assocRole){
		// There is no duplicate check, so every call adds a new hasRoles association.
		Set<RoleTopic> roles = new HashSet<RoleTopic>();
        roles.add(new RoleTopic("parent", assocType));
        roles.add(new RoleTopic("child", assocRole));
        ce.tm4scholion.tm.Association a = getTmManager().associate("hasRoles", roles);
        a.setScope(getM1Scope());
        return;
	}
	
	
	/**
	 * 
	 * @param scope
	 * @param assocRole
	 * @param rR
	 */
	protected void defineRoleHasAttributesAssociation(Scope scope, Topic assocRole, RootRole rR){
		Set<RoleTopic> rt = new HashSet<RoleTopic>();
		rt.add(new RoleTopic("assocRole", assocRole));
		// The cardinality string is used as a topic name, get-or-create.
		if(getTmManager().getTopic(rR.getCardinality())!=null){
			rt.add(new RoleTopic("card", getTmManager().getTopic(rR.getCardinality())));
		}
		else{
			rt.add(new RoleTopic("card", getTmManager().addTopic(rR.getCardinality())));
		}
		// The subOccurOnce role is only added when the flag is true; its absence stands for false.
		if(rR.getSubOccurOnce()){
			if(getTmManager().getTopic("true")!=null){
				rt.add(new RoleTopic("subOccurOnce", getTmManager().getTopic("true")));
			}
			else{
				rt.add(new RoleTopic("subOccurOnce", getTmManager().addTopic("true")));
			}
		}
		
		ce.tm4scholion.tm.Association a = getTmManager().associate("roleHasAttributes", rt);
		getTmManager().setScope(a, scope);
		return;
	}
	
	
	
	//defining validCombination part
	
	
	/**
	 * Creates a topic per valid combination of vA and stores its
	 * role concept combinations in that topic's M1 scope.
	 * @param vA
	 * @param assocType
	 */
	private void defineValidCombinationScope(Association vA, Topic assocType){
		Iterator<ValidCombination> vCIt = vA.getValidCombinations().iterator();
		int i = 0;
		while(vCIt.hasNext()){
			ValidCombination vC = vCIt.next();
			// Names are 1-based per association type. For example, the second combination of type
			// "teaches" is "vC_2_teaches". An existing topic with that name is reused, but a new
			// hasVCs association is still added.
			Topic valCom = getTmManager().getTopic("vC_"+(i+1)+"_"+vA.getType());
			if(valCom == null){
				valCom = getTmManager().addTopic("vC_"+(i+1)+"_"+vA.getType());
			}
			defineHasVCsAssociation(assocType, valCom);
			defineValidRCCAssociations(vC, getM1Scope(valCom));
			
			i++;
		}
		return;
	}
	
	
	/**
	 * 
	 * @param assocType
	 * @param valCom
	 */
	protected void defineHasVCsAssociation(Topic assocType, Topic valCom){
		Set<RoleTopic> valCombs = new HashSet<RoleTopic>();
		valCombs.add(new RoleTopic("parent", assocType));
		valCombs.add(new RoleTopic("child", valCom));
		ce.tm4scholion.tm.Association a = getTmManager().associate("hasVCs", valCombs);
		a.setScope(getM1Scope());
        return;
	}
	
	
	/**
	 * 
	 * @param vC
	 * @param scope
	 */
	protected void defineValidRCCAssociations(ValidCombination vC, Scope scope){
		Iterator<RoleConceptCombination> rCCIt = vC.getCombs().iterator();
		while(rCCIt.hasNext()){
			RoleConceptCombination rCC = rCCIt.next();
			Set<RoleTopic> combinations = new HashSet<RoleTopic>();
			
			combinations.add(new RoleTopic("assocRole", 
					getTmManager().getDefinedAssociationRoleType(rCC.getRoleName())));
			
			Iterator<Concept> cIt = rCC.getConcepts().iterator();
			while(cIt.hasNext()){
				// There is one elementType role per concept. Each concept needs its tmRep already
				// set, which mapValidConcepts provides before mapValidAssociations runs.
				combinations.add(new RoleTopic("elementType", cIt.next().getTmRep()));
			}
			
			ce.tm4scholion.tm.Association a = getTmManager().associate("validRoleConceptCombination", combinations);
			getTmManager().setScope(a, scope);
		}
		return;
	}
	
	
	/**
	 * Creates an association of a's type between the topics of its
	 * concepts in M0 scope.
	 */
	private ce.tm4scholion.tm.Association addAssociation(Association a){
		Set<RoleTopic> roles = new HashSet<RoleTopic>();
		Iterator<RoleConceptCombination> it = a.getRoleConceptCombiniations().iterator();
		while(it.hasNext()){
			RoleConceptCombination rCC = it.next();
			// Only the first concept of each role is used, and each combination needs at least one
			// concept, or next() throws.
			roles.add(new RoleTopic(rCC.getRoleName(), rCC.getConcepts().iterator().next().getTmRep()));
		}
		
		//we assume that we have only one concept per role in M1
		ce.tm4scholion.tm.Association tmA = getTmManager().associate(a.getType(), roles);
		tmA.setScope(getM0Scope());
		return tmA;
	}
	
	
	/**
	 * This method gets a set of rootRealisations (File, URI, URL, etc.)
	 * and sets the validType for this rootRealisation occuring with the given Concept
	 * @param concept
	 * @param rootReals
	 */
	protected void addRootRealisationsForConcept(Topic concept, Set<String> rootReals){
		// All realisation types go into one association, together with the concept. An empty set
		// yields an association holding only the elementType role.
		Iterator<String> i = rootReals.iterator();
		//start building an association, where we put the needed relation
		//rootReal is validType for conceptOfThisInstance
		Set<RoleTopic> roles = new HashSet<RoleTopic>();
		roles.add(new RoleTopic("elementType", concept));
		while(i.hasNext()){
			String resourceType = i.next();
			// This defines the root realisation occurrence types that concretizeRootRealisation
			// later requires.
			Topic rt = getTmManager().defineOccurrenceType(resourceType);
			roles.add(new RoleTopic("realType", rt));
		}
		ce.tm4scholion.tm.Association a = getTmManager().associate("validConceptRealisation", roles);
		a.setScope(getM1Scope());
		//we assume, that there won't be other associations with realType and the same elementType in TopicMap
	    return;
	}
	
	/**
	 * 
	 * @param concept
	 * @return
	 */
	private Set<Topic> getRootRealisationsForConcept(Topic concept){
		Set<Topic> returnSet = new HashSet<Topic>();
		Topic assocType = getTmManager().getDefinedAssociationType("validConceptRealisation");
		Topic arRealType = getTmManager().getDefinedAssociationRoleType("realType");
		
		// The whole general M1 scope is scanned; every matching validConceptRealisation
		// association contributes its realType players.
		Iterator<ce.tm4scholion.tm.Association> it = getTmManager().getAssocsFromScope(getM1Scope()).iterator();
		while(it.hasNext()){
			ce.tm4scholion.tm.Association curA = it.next();
			//fulfills assoc part?
			if(curA.getType().equals(assocType) && curA.getAssociatedTopics().values().contains(concept)){
				//get all roles
				Iterator<AssociationRole> arIt = curA.getRoles().iterator();
				while(arIt.hasNext()){
					AssociationRole ar = arIt.next();
					//find the ones, where valid realisation types are stored
					if(ar.getType().equals(arRealType)){
						returnSet.add(ar.getPlayer());
					}
				}
			}
		}
		return returnSet;
	}
	
	
	/**
	 * 
	 * @param concept
	 * @param realType
	 * @return
	 */
	protected boolean rootRealisationForConceptContain(Topic concept, String realType){
		Set<Topic> realTypes = getRootRealisationsForConcept(concept);
		Iterator<Topic> i = realTypes.iterator();
		while(i.hasNext()){
			Topic t = i.next();
			// Only the first name of each realisation type is compared with realType.
			if(t.getTopicNames().iterator().next().getValue().equals(realType)){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * We assume, that we consider OccurrenceTypes as rootRealisations
	 * @param real name of the root realisation's occurrence type
	 * @param concreteReals
	 * @param scope
	 */
	protected void concretizeRootRealisation(String real, Set<String> concreteReals, Scope scope){
		//send an assoc SupertypeSubtype (supertype, subtype)
		Topic superType = getTmManager().getDefinedOccurrenceType(real);
		// If the root realisation was never defined as an occurrence type, no subtypes are stored.
		// mapValidConcepts therefore maps root realisations before their concrete realisations.
		if(superType == null){
			return;
		}
		Iterator<String> i = concreteReals.iterator();
		while(i.hasNext()){
			Topic concreteReal = getTmManager().defineOccurrenceType(i.next());
			Set<RoleTopic> topics = new HashSet<RoleTopic>();
			
			topics.add(new RoleTopic("Supertype", superType));
			topics.add(new RoleTopic("Subtype", concreteReal));
			
			ce.tm4scholion.tm.Association a = getTmManager().associate("SupertypeSubtype", topics);
			getTmManager().setScope(a, scope);
		}
		return;
	}
	
	
	
	/**
	 * 
	 * @param concept
	 * @param rootRealisation
	 * @return
	 */
	private Set<Topic> getConcreteRealisations(Topic concept, Topic rootRealisation){
		HashSet<Topic> returnSet = new HashSet<Topic>();
		Topic subType = getTmManager().getDefinedAssociationRoleType("Subtype");
		Iterator<ce.tm4scholion.tm.Association> i = getTmManager().getAssocsFromScope(
				getExistingM1Scope(concept)).iterator();
		while(i.hasNext()){
			ce.tm4scholion.tm.Association a = i.next();
			if(a.getType().equals(getTmManager().getDefinedAssociationType("SupertypeSubtype"))
					&& a.getAssociatedTopics().values().contains(rootRealisation)){
				Iterator<AssociationRole> arIt = a.getAssociatedTopics().keySet().iterator();
				while(arIt.hasNext()){
					AssociationRole ar = arIt.next();
					// The root realisation itself is excluded in case it also plays a Subtype
					// role.
					if(ar.getType().equals(subType)
							&& !ar.getPlayer().equals(rootRealisation)){
						returnSet.add(ar.getPlayer());
					}
				}
			}
		}
		return returnSet;
	}
	
	
	/**
	 * We assume that these rootRealisations occur with the speciffic concept
	 * @param concept
	 * @param rootReal
	 * @param rType
	 * @return
	 */
	protected boolean rootRealContainsRealisation(Topic concept, String rootReal, String rType){
		Topic rReal = getTmManager().getDefinedOccurrenceType(rootReal);
		if(rReal!=null){
			Iterator<Topic> i = getConcreteRealisations(concept, rReal).iterator();
			while(i.hasNext()){
				Topic real = i.next();
				// Only the first name of each concrete realisation is compared with rType.
				if(real.getTopicNames().iterator().next().getValue().equals(rType)){
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Stores the concreteRoles as subtypes of role in the given scope
	 * @param role
	 * @param concreteRoles
	 * @param scope
	 */
	protected void concretizeRootRole(Topic role, Set<String> concreteRoles, Scope scope){
		Topic superType = role;
		if(superType == null){
			return;
		}
		Iterator<String> i = concreteRoles.iterator();
		while(i.hasNext()){
			// Each concrete role becomes an association role type and is linked as Subtype of
			// role, one SupertypeSubtype association each.
			Topic concreteRole = getTmManager().defineAssociationRoleType(i.next());
			Set<RoleTopic> topics = new HashSet<RoleTopic>();
			
			topics.add(new RoleTopic("Supertype", superType));
			topics.add(new RoleTopic("Subtype", concreteRole));
			
			ce.tm4scholion.tm.Association a = getTmManager().associate("SupertypeSubtype", topics);
			getTmManager().setScope(a, scope);
		}
		return;
	}
	
	
	/**
	 * This method returns an occurrence of type type with value data on element,
	 * reusing a matching one if present, and sets its scope to M0
	 * unless universal is set
	 * @param element
	 * @param data
	 * @param type
	 * @param universal
	 */
	protected Occurrence mapRealisation(Topic element, String data, String type, boolean universal){
		if(element.getOccurrences() != null 
				&& !element.getOccurrences().isEmpty()){
			Iterator<Occurrence> i = element.getOccurrences().iterator();
			while(i.hasNext()){
				Occurrence curO = i.next();
				// A match needs both the occurrence type's first name and the value to be equal;
				// scope is resolved below.
				if(curO.getType().getTopicNames().iterator().next().getValue().equals(type)
						&& curO.getValue().equals(data)){
					// A null scope means the occurrence is universal.
					boolean occIsUniversal = curO.getScope()==null;					
					if(universal){
						if(occIsUniversal){
							return curO;
						}else{
							// The occurrence is removed from its scope's contents before the scope
							// is cleared, so the scope no longer lists it.
							curO.getScope().getContents().remove(curO);
							curO.setScope(null);
							return curO;
						}
					}
					else{
						// A universal match is narrowed to M0 and reused.
						if(occIsUniversal){
							curO.setScope(getM0Scope());
							return curO;
						}
					//both scopes are not universal, compare their contexts
					else if(curO.getScope().getContext().containsAll(
									getM0Scope().getContext())
							&& getM0Scope().getContext().containsAll(
											curO.getScope().getContext())){
							// Two scoped occurrences match only if their contexts hold the same
							// topics. A scoped match in another context is skipped, and a new
							// occurrence is added below.
							return curO;
						}
					}
				}
			}
		}
		//add occurrence
		Occurrence o = getTmManager().addOccurrence(element, data, type);
		if(!universal){
			getTmManager().setScope(o, getM0Scope());
		}
		return o;
	}
	
	
	public void mapModelToTopicMap(){
		// The order matters. The M1 steps set the tmRep of concepts and the validRep of
		// associations, which the M0 steps need. mapModelAttributes_InM0 sets the model instance,
		// without which addModelElement does nothing.
		mapModelAttributes_InM1();
		mapValidConcepts();
		mapValidAssociations();
		mapModelAttributes_InM0();
		mapConcepts();
		mapAssociations();
	}
	
	
	private void mapModelAttributes_InM1(){
		//if modelTopic doesn't exist yet, then instantiate it as model
		Topic model = instantiateElement(getMmManager().getModelName_InM1(), metamodel);
    	
		mapModelAuthor_InM1(model);
    	
    	mapModelVersion_InM1(model);
    	return;
	}
	
	private void mapModelAttributes_InM0(){
		//instantiate the model instance as instance of the model topic
		//in M1 scope
		Topic model = getModelTopic();
		if(model == null){
			return;
		}
		
		// The instance is only created for a non-empty name not yet used by an M1 instance of the
		// model. For an existing name, neither the tmRep nor the author and version are set here.
		if(!modelInstanceExists(getMmManager().getMInstanceName())
				&& getMmManager().getMInstanceName() != null
				&& !getMmManager().getMInstanceName().equals("")){
			Topic modelInstance = instantiateElement(getMmManager().getMInstanceName(), model, getM1Scope());
			getMmManager().setTmRep(modelInstance);
			//insert in m0Scope
			//author
			mapAttributeToTopicMap(getMmManager().getMIAuthor(),
					"hasAuthor", "author", "authored", modelInstance, getM0Scope());
			//insert in m0Scope
			//modelVersion
			mapAttributeToTopicMap(getMmManager().getMIVersion(),
					"hasVersion", "child", "parent", modelInstance, getM0Scope());
			
		}
		return;
	}
	
	/**
	 * 
	 * @param attributeValue
	 * @param assocType
	 * @param assocRole4Attribute
	 * @param assocRole4Concept
	 * @param tmRep
	 * @param scope
	 */
	protected void mapAttributeToTopicMap(String attributeValue, String assocType, String assocRole4Attribute,
			String assocRole4Concept, Topic tmRep, Scope scope){
		// A null or empty value, or a null tmRep, maps nothing.
		if(attributeValue !=null
				&& !attributeValue.equals("") 
				&& tmRep != null){
			//topic with attributeValue in kb 
			Topic tAttribute = getTmManager().getTopic(attributeValue);
			if(tAttribute == null){
				tAttribute = getTmManager().addTopic(attributeValue);
			}
			//assoc between attributeValue and concept mc
			associate2Topics(assocType, assocRole4Attribute, tAttribute, assocRole4Concept, tmRep, scope);	
		}
	}
	
	/**
	 * 
	 * @param oldAttributeValue
	 * @param newAttributeValue
	 * @param assocType
	 * @param assocRole4Attribute
	 * @param assocRole4Concept
	 * @param tmRep
	 * @param scope
	 */
	protected void setAttributeInTopicMap(String oldAttributeValue, String newAttributeValue, String assocType, String assocRole4Attribute,
			String assocRole4Concept, Topic tmRep, Scope scope){
		// An unchanged value is a no-op. A null old value always continues.
		if(oldAttributeValue != null
				&& oldAttributeValue.equals(newAttributeValue)){
			return;
		}
		if(tmRep != null){
			Topic oldAT = getTmManager().getTopic(oldAttributeValue);
			ce.tm4scholion.tm.Association existingAssoc = getTmManager().getAssociationBetween2Topics(assocType, assocRole4Attribute, 
					oldAT, assocRole4Concept, tmRep, scope);
			// Without an existing association, this behaves like a first mapping, which itself
			// ignores an empty new value.
			if(existingAssoc == null){
				//create new assoc
				mapAttributeToTopicMap(newAttributeValue, assocType, assocRole4Attribute, assocRole4Concept, tmRep, scope);
			}
			else{
				//update the existing assoc if new is != empty and != null
				if(newAttributeValue != null
						&& !newAttributeValue.equals("")){
					Topic tAttribute = getTmManager().getTopic(newAttributeValue);
					if(tAttribute == null){
						tAttribute = getTmManager().addTopic(newAttributeValue);
					}
					//update old
					Iterator<AssociationRole> i = existingAssoc.getRoles().iterator();
					while(i.hasNext()){
						AssociationRole ar = i.next();
						// Only the attribute's role gets the new player. The old attribute topic
						// stays in the map.
						if(ar.getType().equals(getTmManager().getDefinedAssociationRoleType(assocRole4Attribute))){
							ar.setPlayer(tAttribute);
						}
					}
				}else{
					//else delete
					scope.getContents().remove(existingAssoc);
					getTmManager().disassociate(existingAssoc);
				}
			}
		}
	}
	
	
	private void mapModelAuthor_InM1(Topic model){
		if(getMmManager().getAuthor_InM1() != null 
				&& !getMmManager().getAuthor_InM1().equals("")){
			Topic author = getTmManager().getTopic(getMmManager().getAuthor_InM1());
			if(author == null){
				author = getTmManager().addTopic(getMmManager().getAuthor_InM1());
			}
			//assoc between model and author
			associate2Topics("hasAuthor", "author", author, "authored", model, getM1Scope());
		}
	}
	
	private void mapModelVersion_InM1(Topic model){
		//TODO consider the VCs before finally instantiating
		Topic version = getTmManager().getInstanceOfBy( 
				getMmManager().getVersion_InM1(), metamodelVersion);
		if(version == null){
			version = getTmManager().addTopicOfType(getMmManager().getVersion_InM1(), metamodelVersion);
		}
		associate2Topics("hasVersion", "child", version, "parent", model, getM1Scope());	
	}
	
	/**
	 * Associates t1 and t2 in the given scope unless such an
	 * association already exists.
	 * @param assocType
	 * @param arT1
	 * @param t1
	 * @param arT2
	 * @param t2
	 * @param scope
	 */
	protected void associate2Topics(String assocType, String arT1, Topic t1, String arT2, Topic t2, Scope scope){
		// Adds the association only if none of this type already links t1 and t2 in these roles
		// and scope, so repeated mapping adds no duplicate.
		ce.tm4scholion.tm.Association existingAssoc = getTmManager().getAssociationBetween2Topics(assocType, arT1, 
				t1, arT2, t2, scope);
		if(existingAssoc == null){
			Set<RoleTopic> roles = new HashSet<RoleTopic>();
			roles.add(new RoleTopic(arT1, t1));
			roles.add(new RoleTopic(arT2, t2));
			getTmManager().associate(assocType, roles).setScope(scope);
		}
	}
	
	protected void mapValidConcepts(){
		//instantiate the concepts as topics in the topicMap
		//as instances of metamodelConcept
		Iterator<Concept> it = getMmManager().getValidConcepts().values().iterator();
		while(it.hasNext()){
			Concept c = it.next();
			// Concepts that already have a tmRep are skipped, so mapping again does not duplicate
			// them.
			if(c.getTmRep() == null){
				Topic t = addConceptInstance(c.getType());
				c.setTmRep(t);
				mapAttributeToTopicMap(c.getAuthor(), "hasAuthor", "author", "authored", t, getM1Scope());
				mapAttributeToTopicMap(c.getOwner(), "hasOwner", "owner", "owned", t, getM1Scope());
				// The root realisations must be mapped first; concretizeRootRealisation needs
				// their occurrence types.
				mapValidRootRealisations4Concept(c);
				mapValidRealisations4RootReals(c);
			}
		}
		return;
	}
	
	/**
	 * Maps the valid RootRealisations for the Concept c
	 * @param c
	 */
	private void mapValidRootRealisations4Concept(Concept c){
		//set the rootRealisations for the concept
		Set<String> realisations = new HashSet<String>();
		Iterator<RootRealisation> it = c.getValidRootRealisations().iterator();
		while(it.hasNext()){
			realisations.add(it.next().getType());
		}
		addRootRealisationsForConcept(c.getTmRep(), realisations);
		return;
	}

	/**
	 * 
	 * @param c
	 */
	private void mapValidRealisations4RootReals(Concept c){
		//store each rootReal's realisations in a supertype-subtype relation
		//in the concept's M1 scope
		Iterator<RootRealisation> it = c.getValidRootRealisations().iterator();
		while(it.hasNext()){
			RootRealisation rReal = it.next();
			Set<String> concrete = new HashSet<String>();
			Iterator<Realisation> realIt = rReal.getValidRealisationTypes().iterator();
			while(realIt.hasNext()){
				concrete.add(realIt.next().getType());
			}
			concretizeRootRealisation(rReal.getType(), concrete, getM1Scope(c.getTmRep()));
		}
		return;
	}

	
	private void mapValidAssociations(){
		//map each valid association not yet represented in the topic map
		Iterator<Association> it = 
			getMmManager().getValidAssociations().values().iterator();
		while(it.hasNext()){
			Association a = it.next();
			// Associations that already have a validRep are skipped, so mapping again does not add
			// the type twice.
			if(a.getValidRep() == null){
				a.setValidRep(addAssociationInstance(a));
			}
		}
		return;
	}
	
	
	private void mapConcepts(){
		Iterator<Set<Concept>> it = getMmManager().getConcepts().values().iterator();
		while(it.hasNext()){
			Set<Concept> concepts = it.next();
			Iterator<Concept> itC = concepts.iterator();
				while(itC.hasNext()){
					itC.next().toTopicMap();
				}
		}
		return;
	}
	
	
	private void mapAssociations(){
		//add all associations not yet represented in the topic map
		Iterator<Set<Association>> it = getMmManager().getAssociations().values().iterator();
		while(it.hasNext()){
			Set<Association> aS = it.next();
			Iterator<Association> aIt = aS.iterator();
			while(aIt.hasNext()){
				//create an assoc of the type between the elements
				Association a = aIt.next();
				// Only associations without a tmRep are added.
				if(a.getTmRep() == null){
					ce.tm4scholion.tm.Association tmAssoc = addAssociation(a);
					tmAssoc.setScope(getM0Scope());
					a.setTmRep(tmAssoc);
				}
			}
		}
		return;
	}
	
	
	/**
	 * This method counts the valid combinations of assocType,
	 * i.e. its hasVCs children in the M1 scope
	 */
	protected int getNumberOfVCs(Topic assocType){
		return getTmManager().getRelatedTopics("hasVCs", assocType, getM1Scope()).size();
	}
	
	protected boolean modelInstanceExists(String modelName){
		return getNamesOfModelInstances().contains(modelName);
	}
	
	
	/**
	 * 
	 * @return the names of all model instances
	 */
	protected Set<String> getNamesOfModelInstances(){
		Set<String> returnSet = new HashSet<String>();
		Topic model = getModelTopic();
		if(model == null){
			return returnSet;
		}
		Set<Topic> m1instances = getTmManager().getInstancesOf(model, getM1Scope());
		Iterator<Topic> i = m1instances.iterator();
		while(i.hasNext()){
			Topic curT = i.next();
			// Only the first name of each instance is collected, so every instance needs a name.
			// Instances sharing a name count once.
			returnSet.add(curT.getTopicNames().iterator().next().getValue());
		}
		return returnSet;
	}

	

}

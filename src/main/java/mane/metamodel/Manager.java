package mane.metamodel;

import ce.tm4scholion.tm.Occurrence;
import ce.tm4scholion.tm.Scope;
import ce.tm4scholion.tm.Topic;
import ce.tm4scholion.tm.TopicMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import mane.dmg.CodeGenerator;
import mane.metamodel.utils.ObjectCreator;
import mane.metamodel.utils.XmlDataAccess;

import org.apache.log4j.Logger;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public abstract class Manager {

	//Strings to call at the constructor 
	protected static String configXML;
	/**
	 * Static and shared by every Manager instance. The schema path and generated class names are
	 * built from packageName.
	 */
	protected static String configXMLName;
	protected static String packageName;

	//Configuration files, directory paths..
	protected static final String fileSeparator = System.getProperty("file.separator");
	private String dmDirPath;
	private String srcGenDir;

	//Logger
	protected static Logger logger = Logger.getLogger(Manager.class);

	private HashMap<String, Association> validAssociations;
	private HashMap<String, Concept> validConcepts;

	// <String 0 , Concept Concept 0 .. n>
	private HashMap<String, Set<Concept>> concepts;
	// <String 0 , Association Association 0 .. n>
	private HashMap<String, Set<Association>> associations;

	//data about the model instance
	private String modelName_InM1,
	author_InM1,
	version_InM1,
	mInstanceName,
	mIAuthor,
	mIVersion;

	/**
	 * Null when no topic map is attached or after the instance is cleared. The author and version
	 * setters check it.
	 */
	private Topic tmRep; //<< the topic representing the modelElements 'parent' topic in the Topic Map

	private M2TMMapper m2TMMapper;
	private TM2MMapper tm2MMapper;

	/**
	 * Leaves both mappers null, so no topic-map syncing happens until toTopicMap is called.
	 */
	public Manager(){

	}

	/**
	 * Both mappers share the same tmManager. The model is filled from the topic map right away, so
	 * valid elements exist after construction.
	 */
	public Manager(String modelName, String modelVersion, ce.tm4scholion.tm.Manager tmManager){
		this.tm2MMapper 		= new TM2MMapper(modelName,
				modelVersion,
				this,
				tmManager);
		this.m2TMMapper 		= new M2TMMapper(modelName,
				modelVersion,
				this,
				tmManager);
		
		// get synced with the underlying Topic Map
		tm2MMapper.mapTMtoModel();
	}

	/**
	 * Creates a new modelInstance with the specified modelName.
	 * If such a model instance already exists within the topic map,
	 * then no new model instance would be created.
	 * 
	 * If an underlying topic map exists, the new model instance
	 * is synced with it.
	 * 
	 * 
	 * @param modelName
	 */
	public void newModelInstance(String modelName, String author, String version) {
		//modelName neither empty nor null -> else error
		if (modelName == null || modelName.equals("")){
			logger.error("Did not create a new modelInstance, because the specified name was empty or null");
			return;
		}
		// Creating the instance topic requires a mapper. Without one only the in-memory fields and
		// maps change.
		if (this.underlyingTMExists()){
			// if modelInstance with the specified name exists, then return
			if(m2TMMapper.modelInstanceExists(modelName)){
				logger.info("Did not create new model instance with modelName: " + modelName + " because such an instance already exists!");
				return;
			}

			//else instantiate the specified Model Element and sync with top-map
			Topic instance = m2TMMapper.instantiateElement(modelName, m2TMMapper.getModelTopic(), m2TMMapper.getM1Scope());
			// The topic must be set before the setters below run. setMIAuthor and setMIVersion
			// write into the topic map only when tmRep is non-null, so reordering would leave
			// author and version out of the map.
			setTmRep(instance);
		}
		
		setMInstanceName(modelName);
		setMIAuthor(author);
		setMIVersion(version);

		//reset the needed parts that are instance specific -> e.g. regarding concepts, associations
		concepts = new HashMap<String, Set<Concept>>();
		// Concepts and associations of any previous instance are dropped here.
		associations = new HashMap<String, Set<Association>>();
	}

	/**
	 * This method retrieves the model instance with the specified
	 * modelName from the underlying topic map (if it exists).
	 * 
	 */
	public boolean retrieveModelInstanceFromTopicMap(String modelName) {
		if (!underlyingTMExists()){
			logger.error("Could not get model instance from Topic Map because an underlying Topic Map does not exist!");
			return false;
		}
		// if modelInstance with the specified name does not exist, then return
		if(!m2TMMapper.modelInstanceExists(modelName)){
			logger.info("Could not retrieve model instance with modelName: " + modelName + " because such an instance does not exists!");
			return false;
		}else {
			// Created lazily when the manager was built without a topic map, for example through
			// toTopicMap. packageName is used as the model name.
			if (tm2MMapper == null){
				tm2MMapper 		= new TM2MMapper(packageName, 
						this.getVersion_InM1() , 
						this, m2TMMapper.getTmManager());
			}
			// The maps are emptied before mapping, so the instance read from the topic map is not
			// mixed with the previous one.
			clearModelInstanceVariables();
			tm2MMapper.mapTMtoModelInstance(modelName);
			return true;
		}
	}
	
	/**
	 * 
	 * @return A list of the model instances that are available within the top-map
	 */
	public Set<String> getModelInstanceNamesFromTopicMap(){
		if (!underlyingTMExists()){
			logger.error("Could not get model instance names from Topic Map because an underlying Topic Map does not exist!");
			// Returns null, not an empty set, when no topic map is attached.
			return null;
		}
		return m2TMMapper.getNamesOfModelInstances();
	}

	/**
	 * Deletes the current model instance and its associated
	 * model elements. Only the model instance would be deleted. 
	 */
	public void deleteModelInstance(){
		// delete top-maps model elements and sub elements.
		//if underLyingTM does not exist -> do nothing! else do deletion!
		if (this.underlyingTMExists()){
			if(m2TMMapper.modelInstanceExists(this.getMInstanceName())){
				//delete action;
				ce.tm4scholion.tm.Association a = m2TMMapper.getHasElementsAssoc(m2TMMapper.getM0Scope());
				if (a != null){
					Collection<Topic> instanceElems = a.getAssociatedTopics().values();
					Iterator<Topic> i = instanceElems.iterator();
					while (i.hasNext()){
						m2TMMapper.getTmManager().removeTopic(i.next());
					}
				}else{
					// works on old style model-instances connected with their elements
					// using the model element itself and not hasElements association object.
					this.m2TMMapper.getTmManager().removeTopic(this.getTmRep());
				}
			}			

		}
		// In-memory instance data is cleared even when there is no topic map or no such instance.
		clearModelInstanceVariables();

	}


	/**
	 * A private method to clear the model instance dependend
	 * model elements and their respective topic map elements.
	 */
	private void clearModelInstanceVariables(){
		concepts = new HashMap<String, Set<Concept>>();
		associations = new HashMap<String, Set<Association>>();

		tmRep = null;
		mIAuthor = null;
		mInstanceName = null;
		mIVersion = null;
		//reset the needed parts that are instance specific -> e.g. regarding concepts, associations.
	}

	/**
	 * Instantiates a new valid concept and its
	 * topic map representation, if a topic map exists.  
	 * The given name is set as the name of the new concept.
	 * 
	 * @param type
	 * @param name
	 * @return
	 */
	public Concept generateConcept(String type, String name){
		// Only registered concept types can be instantiated. Unknown types yield null and a
		// warning.
		if (this.getValidConcept(type) == null){
			logger.warn("Could not generate Concept " + name + "! A valid Concept of type " + type + " does not exist!");
			return null;
		}
		Concept c = ObjectCreator.createConcept(type, this);
		c.setName(name);
		this.addConcept(c);

		//if associated to an existing topic-map
		//sync with topic-map, i.e.
		//write the concept to that map
		if(m2TMMapper != null){
			c.toTopicMap();
			// Without a topic or occurrences the concept is returned with no realisations read
			// back.
			if (c.getTmRep() == null || c.getTmRep().getOccurrences() == null){
				return c;
			}
			Iterator<Occurrence> oI = c.getTmRep().getOccurrences().iterator();
			while (oI.hasNext()){
				Occurrence curO = oI.next();
				// Occurrences without a scope are added with flag true, occurrences in the M0
				// scope with flag false, and all other scopes are ignored. The realisation name is
				// the first name of the occurrence type, so each such type must carry at least one
				// name.
				if (curO.getScope() == null){
					// occurrence without scope
					c.addRealisation(curO.getType().getTopicNames().iterator().next().getValue(), curO.getValue(), true);
				}else if (curO.getScope().equals(m2TMMapper.getM0Scope())){
					// only occurrences within the M0 scope are added
					c.addRealisation(curO.getType().getTopicNames().iterator().next().getValue(), curO.getValue(), false);

				}
			}
			return c;
		}

		return c;
	}
	
	/**
	 * Generates a concept without any realisations, if valid realisations
	 * are existing, you can choose to add them afterwards.
	 * @param type
	 * @return
	 */
	public Concept generateConcept(String type){
		if (this.getValidConcept(type) == null){
			logger.warn("Could not generate Concept! A valid Concept of type " + type + " does not exist!");
			return null;
		}
		Concept c = ObjectCreator.createConcept(type, this);
		
		this.addConcept(c);

		//if associated to an existing topic-map
		//sync with topic-map, i.e.
		//write the concept to that map
		if(m2TMMapper != null){
			c.toTopicMap();
		}
		return c;
	}

	/**
	 * Deletes the concept and all its included realisations.
	 * @param c
	 */
	public void deleteConcept(Concept c){
		//cannot delete validConcepts!
		if (this.getValidConcepts().values().contains(c)){
			logger.warn("Did not delete Concept! Deleting of valid Concepts is not allowed!");
			return;
		}
		//first: delete the related associations
		Iterator<Association> it = c.getRelatedAssociations().iterator();
		// Related associations are deleted before the concept, so their combinations leave every
		// concept first.
		while (it.hasNext()){
			deleteAssociation(it.next());
		}
		//delete the TM rep of the CRR.
		if (c.getTmRep() != null){
			//first delete the daughters of this concept 
			//i.e. the realisations
			c.deleteRealisations();
			// then delete the concept itself
			this.getM2TMMapper().removeModelElement(c.getTmRep());

			//clean up the "hasElements" Association of topic map elements!
			Set<ce.tm4scholion.tm.Association> hasElems = 
				c.getTmRep().getAssociatedAssociationsOfType(this.getM2TMMapper().getTmManager().getDefinedAssociationType("hasElements"));
			// if a hasElementsAssoc exists, then instead of complete 
			// deletion we keep it! It is used to identify the 
			// elements of a modelInstance
			if (hasElems.isEmpty()){
				//if no elements associated, delete the topic!
				this.getM2TMMapper().getTmManager().removeTopic(c.getTmRep());
			}
		}

		//then delete concept
		this.concepts.get(c.getType()).remove(c);
		//allow Garbage Collection to do its work...
		c.setAttributesNull();
		// Precondition for the removal above: the concept was added through addConcept, so a set
		// exists for its type.
		c = null;
	}

	/**
	 * Fetches the concept that is represented with the given Topic!
	 * @param myRep
	 * @return
	 */
	protected Concept getConceptBy(Topic myRep){
		if (this.m2TMMapper == null) return null;

		// The concept type is the first name of the topic's type, so that type must carry a name.
		// Concepts of that type must already be registered, or get(type) is null.
		String type = m2TMMapper.getTmManager().getTypeOf(myRep).getTopicNames().iterator().next().getValue();

		Iterator<Concept> i = this.getConcepts().get(type).iterator();
		Concept c;
		while (i.hasNext()){
			c = i.next();
			// Matching is by subject identifiers. A concept matches when its topic holds all
			// identifiers of myRep, so a topic with no identifiers matches the first concept of
			// its type.
			if (c.getTmRep().getSubjectIdentifiers().containsAll(myRep.getSubjectIdentifiers())){
				return c;
			}
		}
		return null;
	}

	/**
	 * Generates a new association and registers it  
	 * with the concepts that represent the association.<br>
	 * Check whether such a valid-combination exists with the given roleConcepts and return the newly
	 * generated association if such a combination exists.<br>
	 * 
	 * You have to generate the concepts first. And make sure you 
	 * put all the concepts that are necessary into the appropriate role-concept-combinations.<br>
	 * Otherwise cardinality constraints may not be works as expected!
	 * For example you want to add the Entity AModelPackAssoc with the Concept e and with the roles "partModelPackage" and "partMetaConcept".<br>
	 * As a check for the other roles, the partModelPackage Role is also associated to an Entity.
	 * If we now just add the AModelPackAssoc with the RoleConcept "partMetaConcept, and then add the partModelPackageEntity later to it, then 
	 * a cardinality constraint that is expected by the modeler may not work as intended!<br>
	 * So make sure: FIRST ADD THE CONCEPTS AND THEN THE ASSOCIATION!! => otherwise cardinality constraints may not be consistent to the modeler!
	 * 
	 * @param assocType the type of the association
	 * @param rCS the roleConcepts that creates the valid-combination
	 */
	public Association generateAssociation(String assocType, Set<RoleConcept> rCS){
		if (this.assocTypeNotExists(assocType)){
			logger.warn("Could not generate Association! A valid Association of type " + assocType + " does not exist!");
			return null;
		}
		Association vA = this.getValidAssociation(assocType);
		if (!this.rolesValidInAssociation(vA, rCS)){
			return null;
		}
		//check whether such a combination exists
		//i.e. a combination when allRootRoles from a Valid Combination are included or not..
		//if not then: dont excist
		//if yes then: check whether a combination of type exists 
		//if not then not valid
		//if yes then valid!
		int vCsFound = numberOfValidCombinationsFound(vA, rCS);
		// More than one matching combination is accepted. Only zero matches rejects the
		// association.
		if (vCsFound < 1){
			logger.debug("No valid-combination found for Association of type " + assocType + " and given RoleConcepts!!");
			return null;
		}
		logger.debug("Valid-combination found!!");
		Association a = this.createAssociation(assocType, rCS);
		return a;
	}

	/**
	 * Deletes the Association
	 * 
	 * @param a
	 */
	public void deleteAssociation(Association a){
		//cannot delete validAssociations!
		if (this.getValidAssociations().values().contains(a)){
			logger.warn("Did not delete Association! Deleting of valid Associations is not allowed!");
			return;
		}
		// Combinations are removed from the concepts while curValCom is still reachable, before
		// setAttributesNull below.
		this.removeRCCFromConcepts(a);
		//now delete from assocs
		this.getAssociations().get(a.getType()).remove(a);
		//// Delete a from Topic-Map
		if (a.getTmRep() != null){
			//delete dependend members
			this.getM2TMMapper().getM0Scope().getContents().remove(a.getTmRep());
			// The topic-map association is first taken out of the M0 scope contents, then
			// disassociated.
			this.getM2TMMapper().getTmManager().disassociate(a.getTmRep());
		}
		a.setAttributesNull();
		//allow garbage collection to do the work
		a = null;
	}

	/**
	 * Creates a new Association and connects the concepts that were
	 * stored in the valid association.
	 * 
	 * @param type
	 * @param rCS
	 * @return
	 */
	private Association createAssociation(String type, Set<RoleConcept> rCS){
		// The association class is looked up by fully qualified name, e.g. package "p" and type
		// "AModelPackAssoc" give "p.AModelPackAssoc".
		String className = packageName +"."+ type;
		Association a = ObjectCreator.createAssociation(className, this);
		setRoleConceptCombinationsOfValCom(a, rCS);

		//cardinality check
		if(!a.getCurValCom().cardConstraintFulfilled()){
			logger.info("Could not create Association " + type + " !! cardConstaint is violated!");
			a = null;
			return null;
		}
		//check whether occurrence (=subelements) constraint is violated
		if(!a.getCurValCom().subOccurOnceConstraintFulfilled()){
			logger.info("Could not create Association " + type + " !! subOccurOnceConstraint is violated!");
			a = null;
			return null;
		}
		// Concepts get their combinations first, then the association is stored under its type.
		addRoleConceptCombinationsToConcepts(a.getCurValCom());
		this.addAssociation(a);

		return a;
	}

	/**
	 * Sets the role-concept combinations to the curValCom of a<br><br>
	 * 
	 * @param a
	 * @param rCS
	 */
	private void setRoleConceptCombinationsOfValCom(Association a, Set<RoleConcept> rCS){
		ValidCombination curValCom = a.getCurValCom();
		Iterator<RoleConcept> it = rCS.iterator();
		Set<RoleConceptCombination> rCCV = new HashSet<RoleConceptCombination>();
		while (it.hasNext()){
			RoleConcept rc = it.next();
			// Role names were already checked against the valid association of the same type in
			// generateAssociation.
			Role role = a.getValidRole(rc.role);
			// Each combination built here holds exactly one concept. removeRCCFromConcepts relies
			// on this.
			HashSet<Concept> rCV = new HashSet<Concept>();
			rCV.add(rc.c);
			rCCV.add(new RoleConceptCombination(role, rCV, curValCom));			
		}
		curValCom.setCombs(rCCV);
	}

	/**
	 * Adds a rce to each Concept that is contained in the curValCom.<br><br>
	 * 
	 * @param curValCom
	 */
	private void addRoleConceptCombinationsToConcepts(ValidCombination curValCom){
		Iterator<RoleConceptCombination> it = curValCom.getCombs().iterator();
		while (it.hasNext()){
			it.next().addRoleConceptCombinationToConcepts();
		}		
	}
	
	/**
	 * For each Concept the rCC is removed. 
	 * @param a
	 * @return
	 */
	private boolean removeRCCFromConcepts(Association a){
		Iterator<RoleConceptCombination> it = a.getCurValCom().getCombs().iterator();
		boolean remove = true;
		while (it.hasNext()){
			RoleConceptCombination rCC = it.next();
			// Only the first concept of each combination is touched.
			// setRoleConceptCombinationsOfValCom puts exactly one concept into each combination.
			// Returns false if any concept did not hold its combination.
			if (!rCC.getConcepts().iterator().next().
				removeRoleConceptCombination(rCC)){
					remove = false; }
		}
		return remove;
	}

	/**
	 * 
	 * @param a
	 * @return
	 */
	private boolean addAssociation(Association a){
		// add a to the assocs
		Set<Association> assocSet = this.getAssociations().get(a.getType());
		// The per-type set is created on first use. A duplicate association returns false.
		if (assocSet != null){
			return assocSet.add(a);
		}else{
			Set<Association> newSet = new HashSet<Association>();
			newSet.add(a);
			this.getAssociations().put(a.getType(), newSet);
			return true;
		}
	}

	/**
	 * Stores the new concept
	 * 
	 * @param c
	 * @return
	 */
	protected boolean addConcept(Concept c){
		Set<Concept> cSet = this.getConcepts().get(c.getType());
		// The per-type set is created on first use. A duplicate concept returns false.
		if (cSet != null){
			return cSet.add(c);
		}else{
			Set<Concept> newSet = new HashSet<Concept>();
			newSet.add(c);
			// getConcepts() above has already made sure the map exists.
			this.concepts.put(c.getType(), newSet);
			return true;
		}
	}

	/**<pre>
	 * Returns the valid Association that is identified by assocType
	 * 
	 * @param assocType
	 * @return
	 */ 
	public Association getValidAssociation(String assocType){
		return this.getValidAssociations().get(assocType);
	}

	/**
	 * 
	 * @param assocType
	 * @return
	 */
	private boolean assocTypeNotExists(String assocType){
		if (this.getValidAssociation(assocType) == null) return true;
		else return false;
	}

	/**
	 * Returns the valid Concept that is identified by conceptType
	 * 
	 * @param conceptType
	 * @return
	 */
	protected Concept getValidConcept(String conceptType){
		return this.getValidConcepts().get(conceptType);
	}


	///////////////////Check for valid combination////////////////////////
	/**<pre>
	 * An a valid-combination can be found for the specified rcCS	iff<br>
	 * 
	 * <br>a)<br>
	 * AllRootRoles(a.validCombinations) isSubset-of Role//rootRole of rCS <br>
	 * AND: all concepts that are contained in rCS are types of roleConcepts contained in curValCom of a<br>
	 * <br>b) 
	 * AND<br>
	 * all rootRoles are specialised (with a concept i.e. a role-concept combination..) exactly once.
	 * <b>(already implied by a!!)</b><br>
	 * 
	 * by calling this method your input is already checked whether all necessary roles are specified!
	 * => rolesValidInAssociation()
	 * </pre>
	 * 
	 * @param vA
	 * @param rCS
	 * @return
	 */
	protected int numberOfValidCombinationsFound(Association vA, Set<RoleConcept> rCS){
		Iterator<ValidCombination> vCsIt = vA.getValidCombinations().iterator();
		int vCsFound = 0;
		while (vCsIt.hasNext()){
			ValidCombination vC = vCsIt.next();
			// A valid combination matches only if the root roles reached from the given role names
			// cover all of its root roles. Extra roles are allowed here. Every given RoleConcept
			// must also fit some combination in it.
			if (
					this.getValidRootRoles(vA, this.getRoleNames(rCS)).
							containsAll(vC.getValidRootRoles()) &&
							this.conceptTypesValidInVC(rCS, vC)
			){
				vCsFound++;
			}
		}
		return vCsFound;
	}

	/**
	 * All RoleConcepts (rc) of rCS have to be specialisations of 
	 * a RoleConceptCombination in a ValidCombination. If the
	 * rc ist not specialisation but total the same concepts and roles,
	 * then it can be till more than one valid combination! 
	 * @param rCS
	 * @param vC
	 * @return
	 */
	private boolean conceptTypesValidInVC(Set<RoleConcept> rCS, ValidCombination vC){
		Iterator<RoleConcept> it = rCS.iterator();
		Set<RoleConcept> cFoundInRCCs = new HashSet<RoleConcept>();

		while (it.hasNext()){			
			RoleConcept rc = it.next();
			Iterator<RoleConceptCombination> rCCVIt = vC.getCombs().iterator();
			while(rCCVIt.hasNext()){
				RoleConceptCombination rCC = rCCVIt.next();
				// A RoleConcept fits when its role name is the root role or one of the concrete
				// role names of the combination, and its concept type is one of the combination's
				// concept types.
				if (rCC.getRootRoleANDRoleNames().contains(rc.role) && rCC.getConceptTypes().contains(rc.getConceptType())){
					cFoundInRCCs.add(rc);
				}
			}
		}
		// An empty rCS always passes this test. It still has to pass the root-role test in the
		// caller.
		if (cFoundInRCCs.containsAll(rCS)) return true;
		else return false;
	}

	/**
	 * 
	 * @param a
	 * @param rCS
	 * @return
	 */
	private boolean rolesValidInAssociation(Association a, Set<RoleConcept> rCS) {
		Iterator<RoleConcept> it = rCS.iterator();
		while(it.hasNext()){
			// Every role name must be known to the association. An empty set passes.
			if(a.getValidRole(it.next().role)==null) return false;
		}
		return true;
	}

	/**
	 * 
	 * @param a
	 * @param roleNames
	 * @return
	 */
	private Set<Role> getValidRootRoles(Association a, Set<String> roleNames){
		HashSet<Role> hR = new HashSet<Role>();
		Iterator<String> it = roleNames.iterator();
		while (it.hasNext()){
			String s = it.next();
			hR.add(a.getValidRootRole4RoleName(s));
		}
		return hR;
	}

	/**
	 * 
	 * @param rCS
	 * @return
	 */
	private Set<String> getRoleNames(Set<RoleConcept> rCS){
		HashSet<String> s = new HashSet<String>();
		Iterator<RoleConcept> it = rCS.iterator();
		while (it.hasNext()){
			s.add(it.next().role);
		}
		return s;
	}

	//////////////////////////////////////////////////////////////////////
	/**
	 * Maps the model to the topic map.
	 * 
	 * @return the topic map that contains the model in M2TM notation
	 */
	public TopicMap toTopicMap() {
		// The first call creates the mapper and later calls reuse it. toExistingTopicMap always
		// replaces it.
		if (m2TMMapper== null){
			m2TMMapper =new M2TMMapper(packageName, this.getVersion_InM1(), this);
		}
		m2TMMapper.mapModelToTopicMap();
		return m2TMMapper.getTmManager().getTopicMap();
	}	

	/**
	 * Maps the model to the topic map.
	 * 
	 * Adds the model to an existing topic Map.
	 * Could be a topicMap, where only ModelInstanceMatterTopics(Mi) exist.
	 * This way you have your Mitopics mapped to their appropriate MMTopics.
	 * 
	 * @return the topic map that contains the model in M2TM notation
	 */
	public TopicMap toExistingTopicMap(ce.tm4scholion.tm.Manager tmManager) {
		m2TMMapper =new M2TMMapper(packageName, this.getVersion_InM1(), this, tmManager);
		m2TMMapper.mapModelToTopicMap();
		return m2TMMapper.getTmManager().getTopicMap();
	}


	/**
	 * Registers a new Concept, i.e.
	 * <ul>
	 * <li> registers the concept within the configXML
	 * <li> generates the code of the concept [name]
	 * <li> compiles it
	 * <li> adds the new valid concept [name] to the validConcepts hashMap
	 * </ul>
	 * 
	 * @param name name of the concept that is added to the model
	 */
	public void registerConcept(String name, String author, String owner) {
		Element concept = DocumentFactory.getInstance().createElement("concept");
		concept.addAttribute("name", name);
		// Empty or null author and owner are left out of the element, so the checks below skip
		// them.
		if (author != null && !author.equals(""))concept.addAttribute("author", author);
		if (owner != null && !owner.equals(""))concept.addAttribute("owner", owner);
		this.registerConcept(concept);
	}


	/**
	 * Creates a new concept within the configXML, dmgCreates
	 * basic-java file atuomatically. This java-file represents
	 * the concept.
	 * @param cElem
	 */
	public void registerConcept(Element cElem){
		//configXML safe!
		XmlDataAccess dA = new XmlDataAccess(configXML, "." + fileSeparator
				+ getSrcGenDir() + fileSeparator + packageName + fileSeparator
				+ "xmlSpec" + fileSeparator + "metamodelSchema.xsd");

		// Code generation, compiling and loading run only when the config XML accepted the
		// element.
		if (dA.addConcept(cElem)){
			String name = cElem.attribute("name").getStringValue();
			//code generation
			CodeGenerator cG = new CodeGenerator(getDmDirPath(),
					getSrcGenDir());
			cG.generateConceptCode(configXMLName, name);
			mane.dmg.Compiler.compileFile(getSrcGenDir(), packageName, name);

			// loading newly created class files
			try {
				// A failed class load is only logged. The concept is still created below.
				getClass().getClassLoader().loadClass(
						packageName + "." + name);
			} catch (ClassNotFoundException e) {
				logger.error("Error: Could not find Class definition for "+name+" !", e);
			}

			Concept c = ObjectCreator.createConcept(name, this);
			if (cElem.attribute("author") != null) c.setAuthor(cElem.attribute("author").getStringValue());
			if (cElem.attribute("owner") != null)c.setOwner(cElem.attribute("owner").getStringValue());

			//registerValidConcept
			this.getValidConcepts().put(name, c);
			ValidElementCreator vEC = new ValidElementCreator(this);
			vEC.createValidRootRealisations(c, cElem);
			// Valid concepts are mapped to the topic map only when one is attached.
			if (underlyingTMExists()) this.getM2TMMapper().mapValidConcepts();
			logger.info("Registered new Concept with name " + name + "!");
		}else{
			logger.warn("Did not register new Concept: " + cElem.asXML() + " because configXML would not be valid!");
		}
	}

	/**
	 * Adds a new rootRealisation to a concept and registers
	 * this in the concept-java-file.
	 * @param rType
	 */
	public void registerRootRealisation(String conceptName, String rType){
		Concept valC = this.getValidConcept(conceptName);
		if (valC == null){
			logger.info("Could not register realisation " + rType + "because a validConcept Objcet where name = " + conceptName + " does not exist!");
			return;
		}
		//autoxml create
		XmlDataAccess dA = new XmlDataAccess(configXML, "." + fileSeparator
				+ getSrcGenDir() + fileSeparator + packageName + fileSeparator
				+ "xmlSpec" + fileSeparator + "metamodelSchema.xsd");

		if (dA.addRootRealisation(valC.getType(), rType)){
			RootRealisation rR = ObjectCreator.createRootRealisation(valC, rType);
			// The realisation is kept in memory even when the topic map already has it and the
			// method returns early.
			valC.getValidRealisations().add(rR);

			//get present Realisations and add the new RootRealisation
			if (valC.getTmRep() != null){
				//Check if the rootRealisation is already existing in the topicmap
				// then no tm syncing necessary
				if (this.getM2TMMapper().rootRealisationForConceptContain(valC.getTmRep(),rType)) return;
				
				//Add the newly rootRealisation to all elements of Type Concept to the topic map!
				HashSet<String> resTypes = new HashSet<String>();
				resTypes.add(rType);					
				this.getM2TMMapper().addRootRealisationsForConcept(valC.getTmRep(), resTypes);
			}
		}else{
			logger.warn("Did not register new RootRealisation: "+ rType + " for Concept: " + conceptName + " because configXML would not be valid");
		}
	}

	/**
	 * Adds a new realisation to a rootRealisaion and 
	 * to the corresponding concept and registers
	 * this in the concept-java-file.
	 * @param rType
	 */
	public void registerRealisation(String conceptName, String rRType, String rType){
		Concept valC = this.getValidConcept(conceptName);
		if (valC == null){
			logger.info("Could not register realisation " + rType + "because a validConcept Objcet where name = " + conceptName + " does not exist!");
			return;
		}
		RootRealisation rReal = valC.getValidRootRealisation(rRType);
		if (rReal == null){
			logger.info("Could not register realisation " + rType + " because a RootRealisation " + rRType + 
					" does not exist for valid Concept Objcet where name = " + conceptName + "!");
			return;
		}
		//autoxml create
		XmlDataAccess dA = new XmlDataAccess(configXML, "." + fileSeparator
				+ getSrcGenDir() + fileSeparator + packageName + fileSeparator
				+ "xmlSpec" + fileSeparator + "metamodelSchema.xsd");

		if (dA.addRealisation(rReal.getParent().getType(), rReal.getType(), rType)){
			Realisation r = ObjectCreator.createRealisation(rReal.getParent(), rType);
			// The new realisation is listed both under its root realisation and under the owning
			// concept.
			rReal.getValidRealisationTypes().add(r);
			rReal.getParent().getValidRealisations().add(r);

			//get present Realisations and add the new RootRealisation
			if (rReal.getParent().getTmRep() != null){
				//Check if the real is already existing in the topicmap
				// then no tm syncing necessary
				if (this.getM2TMMapper().rootRealContainsRealisation(rReal.getParent().getTmRep(), rReal.getType(), rType))return;

				//Add the newly rootRealisation to all elements of Type Concept to the topic map!
				HashSet<String> concreteReals = new HashSet<String>();
				concreteReals.add(rType);

				// Concrete realisations are added within the M1 scope of the concept's topic.
				this.getM2TMMapper().concretizeRootRealisation(rReal.getType(), concreteReals, this.getM2TMMapper().getM1Scope(rReal.getParent().getTmRep()));
			}
		}else{
			logger.warn("Did not register new Realisation: "+ rType + " for Concept: " + conceptName + " because configXML would not be valid");
		}
	}

	/**
	 * Registers a new Association, i.e.
	 * <ul>
	 * <li> registers the association within the configXML
	 * <li> generates the code of the association [name]
	 * <li> compiles it
	 * <li> adds the new valid association [name] to the validAssociations hashMap
	 * </ul>
	 * 
	 * @param assoc rootElement for the association xml representation!
	 */
	public void registerAssociation(Element assoc ) {

		//configXML safe!
		XmlDataAccess dA = new XmlDataAccess(configXML, "." + fileSeparator
				+ getSrcGenDir() + fileSeparator + packageName + fileSeparator
				+ "xmlSpec" + fileSeparator + "metamodelSchema.xsd");

		if (dA.addAssociation(assoc)){
			String assocName = assoc.attributeValue("name");
			//code generation
			CodeGenerator cG = new CodeGenerator(getDmDirPath(),
					getSrcGenDir());
			cG.generateAssociationCode(configXMLName, assocName);
			mane.dmg.Compiler.compileFile(getSrcGenDir(), packageName, assocName);

			// loading newly created class files
			try {
				getClass().getClassLoader().loadClass(
						packageName + "." + assocName);
			} catch (ClassNotFoundException e) {
				logger.error("Error: Could not find Class definition for "+assocName+" !", e);
			}
			ValidElementCreator vEC = new ValidElementCreator(this);
			vEC.createValidAssociation(assoc);
		}else{
			logger.warn("Did not register new Association: " + assoc.asXML() + " because configXML would not be valid");
		}
	}

	/**
	 * Registers a root role for an association.
	 * @param assocType the type of the valid association for which the root role is registered
	 * @param roleName the name of the root role
	 */
	public void registerRootRole4Association(String assocType, String roleName, String card, boolean subOccurOnce){
		Association valA = this.getValidAssociation(assocType);
		if (valA == null){
			logger.warn("Could not register new RootRole: "+ roleName + " for Association: " + assocType + " because a valid Association of this type does not exist!");
			return;
		}
		//autoxml create
		XmlDataAccess dA = new XmlDataAccess(configXML, "." + fileSeparator
				+ getSrcGenDir() + fileSeparator + packageName + fileSeparator
				+ "xmlSpec" + fileSeparator + "metamodelSchema.xsd");

		if (dA.addRootRole(valA.getType(), roleName, card, subOccurOnce)){

			RootRole rR = ObjectCreator.createRootRole(valA, roleName, card, subOccurOnce);
			valA.getValidRootRoles().add(rR);
			// Topic-map syncing happens only when the valid association already has a topic.
			if (valA.getValidRep() != null){
				Topic assocRole = this.getM2TMMapper().getTmManager().getDefinedAssociationRoleType(roleName);
				// An existing role type is reused, otherwise it is defined.
				if (assocRole == null){ assocRole = this.getM2TMMapper().getTmManager().defineAssociationRoleType(roleName);}
				//define hasRoles association
				this.getM2TMMapper().defineHasRolesAssociation(valA.getValidRep(), assocRole);
				//define role has attribute for basic attribs
				this.getM2TMMapper().defineRoleHasAttributesAssociation(this.getM2TMMapper().getExistingM1Scope(valA.getValidRep()),
						assocRole, rR);
			}
		}else{
			logger.warn("Did not register new RootRole: "+ roleName + " for Association: " + assocType + " because configXML would not be valid");
		}

	}

	/**
	 * Registers a concrete Role for a RootRole.
	 * @param assocType the type of the valid association
	 * @param rRoleName the root role for which the role is registered
	 * @param roleName the name of the concrete role
	 */
	public void registerRole4RootRole(String assocType, String rRoleName, String roleName){
		Association valA = this.getValidAssociation(assocType);
		if (valA == null){
			logger.warn("Could not register new Role: "+ roleName + " for Association: " + assocType + " because a valid Association of this type does not exist!");
			return;
		}
		RootRole rR = valA.getValidRootRole(rRoleName);
		if (rR == null){
			logger.info("Could not register role " + roleName + "because a RootRole " + rRoleName + 
					" does not exist for valid Association Objcet where name = " + assocType + "!");
			return;
		}
		//autoxml create
		XmlDataAccess dA = new XmlDataAccess(configXML, "." + fileSeparator
				+ getSrcGenDir() + fileSeparator + packageName + fileSeparator
				+ "xmlSpec" + fileSeparator + "metamodelSchema.xsd");

		if (dA.addRole(assocType, rRoleName, roleName)){

			Role r = ObjectCreator.createRole(roleName);

			rR.getValidRoles().add(r);
			if (valA.getValidRep() != null){
				// The scope is the existing M1 scope of the association topic.
				Scope scope = this.getM2TMMapper().getExistingM1Scope(valA.getValidRep());
				Topic rRole = this.getM2TMMapper().getTmManager().getDefinedAssociationRoleType(rRoleName);

				Set<String> concreteRoles = new HashSet<String>();
				concreteRoles.add(roleName);
				this.getM2TMMapper().concretizeRootRole(rRole, concreteRoles, scope);
			}
		}else{
			logger.warn("Did not register new Role: "+ roleName + " for RootRole: " + 
					rRoleName + " because configXML would not be valid");
		}

	}

	/**
	 * Registers a new valid-combination for an association.
	 * @param assocType
	 * @param valCom
	 */
	public void registerValidCombination(String assocType, Element valCom){
		Association valA = this.getValidAssociation(assocType);
		if (valA == null){
			logger.warn("Could not register new ValidCombination: "+ valCom.asXML() + " for Association: " + assocType + " because a valid Association of this type does not exist!");
			return;
		}
		//configXML safe!
		XmlDataAccess dA = new XmlDataAccess(configXML, "." + fileSeparator
				+ getSrcGenDir() + fileSeparator + packageName + fileSeparator
				+ "xmlSpec" + fileSeparator + "metamodelSchema.xsd");

		if (dA.addValidCombination(assocType, valCom)){
			ValidElementCreator vEC = new ValidElementCreator(this);
			ValidCombination vC = vEC.createValidCombination(valA, valCom);
			
			// Without a topic for the valid association the combination exists only in memory.
			if (valA.getValidRep() != null){
				Topic assoc = valA.getValidRep();
				int numberOfVCs = this.getM2TMMapper().getNumberOfVCs(assoc);
		
				// Valid-combination topics are numbered one past the current count. With 2
				// existing combinations on "AModelPackAssoc" the name is "vC_3_AModelPackAssoc".
				// An existing topic with that name is reused, not duplicated.
				Topic valComT = this.getM2TMMapper().getTmManager().getTopic("vC_" + (numberOfVCs + 1) + "_"+ assocType);
				if (valComT == null){
					valComT = this.getM2TMMapper().getTmManager().addTopic("vC_" + (numberOfVCs + 1) + "_"+ assocType);
				}
				this.getM2TMMapper().defineHasVCsAssociation(assoc, valComT);
			
				this.getM2TMMapper().defineValidRCCAssociations(vC, 
						this.getM2TMMapper().getM1Scope(valComT));
			}
		}else{
			logger.warn("Did not register new ValidCombination: "+ valCom.asXML() + " for Association: " + 
					assocType + " because configXML would not be valid");
		}
	}




	/**
	 * 
	 * @return - true, iff a mapper to an underlying topic map exists
	 */
	public boolean underlyingTMExists(){
		// "Underlying topic map" means only that an M2TMMapper is set. toTopicMap and
		// toExistingTopicMap create one.
		if (this.getM2TMMapper()!=null){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 
	 * @return a name in M1 that identifies the model
	 */
	public String getModelName_InM1() {
		return modelName_InM1;
	}
	
	/**
	 * Sets the modelName identifying the modelInstance in M1
	 * @param modelName
	 */
	protected void setModelName_InM1(String modelName) {
		this.modelName_InM1 = modelName;
	}

	/**
	 * 
	 * @return the author of the modelInstance
	 */
	public String getAuthor_InM1() {
		return author_InM1;
	}

	/**
	 * Sets the author who is identifying the modelInstance in M1
	 * @param author
	 */
	protected void setAuthor_InM1(String author) {
		this.author_InM1 = author;
	}

	/**
	 * @return the version of the modelInstance
	 */
	public String getVersion_InM1() {
		return version_InM1;
	}
	
	protected void setVersion_InM1(String version) {
		this.version_InM1 = version;
	}

	/**
	 * 
	 * @return map of <String modelElementName, Association validElement>
	 */
	protected HashMap<String, Association> getValidAssociations() {
		// Created lazily, so callers never get null.
		if (validAssociations == null) validAssociations = new HashMap<String, Association>();
		return validAssociations;
	}

	/**
	 * Returns all valid Association Type names
	 * @return
	 */
	public Set<String> getValidAssociationTypes() {
		return this.getValidAssociations().keySet();
	}

	/**
	 * 
	 * @return map of <String modelElementName, Concept validElement>
	 */
	protected HashMap<String, Concept> getValidConcepts() {
		if (validConcepts == null) validConcepts = new HashMap<String, Concept>();
		return validConcepts;
	}

	/**
	 * Returns all valid Concept Type names
	 * @return
	 */
	public Set<String> getValidConceptTypes() {
		return this.getValidConcepts().keySet();
	}

	/**
	 * 
	 * @return map of <String modelElementName, Concept concept 1 to n>
	 */
	public HashMap<String, Set<Concept>> getConcepts() {
		// Reset to new maps by newModelInstance and clearModelInstanceVariables.
		if (concepts == null) concepts = new HashMap<String, Set<Concept>>();
		return concepts;
	}

	/**
	 * 
	 * @return map of <String modelElementName, Association assoc 1 to n>
	 */
	public HashMap<String, Set<Association>> getAssociations() {
		if (associations == null) associations = new HashMap<String, Set<Association>>();
		return associations;
	}

	public M2TMMapper getM2TMMapper() {
		return m2TMMapper;
	}

	public String getConfigXML() {
		return configXML;
	}
	public String getPackageName() {
		return packageName;
	}

	public String getMInstanceName() {
		return mInstanceName;
	}

	/**
	 * Alters MInstanceName and, if the modelInstance
	 * is contained in a topicMap, its topic.
	 * @param instanceName
	 */
	public void alterMInstanceName(String instanceName) {
	 // Renaming the topic needs all three: an existing topic, a non-empty name, and no other
	 // instance with that name in the topic map. Without a topic (tmRep null) the first branch is
	 // skipped, so getM2TMMapper() is never called on a null mapper here.
	 if ((this.tmRep != null) &&
		(instanceName != null && !instanceName.equals("")) &&
		(getM2TMMapper().getModelInstance(instanceName) == null)){
			// Only the first topic name is renamed. All subject identifiers are then replaced by a
			// single one built from the new name, e.g. "Demo" becomes "urn:subject:tDemo".
			this.tmRep.getTopicNames().iterator().next().setValue(instanceName);
			this.tmRep.getSubjectIdentifiers().clear();
			this.tmRep.getSubjectIdentifiers().add("urn:subject:t" + instanceName);
	 }else if(instanceName == null || instanceName.equals("")){
			// This branch is reached only for a null or empty name. A repeated name is caught by
			// the next branch.
			logger.warn("Did not alter MInstanceName to ["+ instanceName+"] in Topic Map because empty Strings, null or same instance names are not allowed!");
			return;
		}else if(this.getM2TMMapper() != null && 
		this.m2TMMapper.getModelInstance(instanceName) != null){
			logger.warn("Did not set MInstanceName to ["+ instanceName+"] in Topic Map because an Instance with the same name already exists!");
			return;
		}
	 
	 // Reached when the topic map was updated, or when there is no topic at all and the name is
	 // non-empty. In the second case only the in-memory name changes.
	 setMInstanceName(instanceName);
	}

	protected void setMInstanceName(String instanceName) {
		this.mInstanceName = instanceName;
	}

	public String getMIAuthor() {
		return mIAuthor;
	}

	public void setMIAuthor(String author) {
		if (this.tmRep != null){
			// The current field value is passed as the old value. The field must therefore be
			// overwritten only after this call.
			this.getM2TMMapper().setAttributeInTopicMap(
					this.mIAuthor, 
					author, 
					"hasAuthor", "author", "authored", 
					this.tmRep,
					this.getM2TMMapper().getM0Scope());
		}
		this.mIAuthor = author;
	}

	public String getMIVersion() {
		return mIVersion;
	}

	public void setMIVersion(String version) {
		if (this.tmRep != null){
			// Same order as in setMIAuthor: old value first, then the field is replaced below.
			this.getM2TMMapper().setAttributeInTopicMap(
					this.mIVersion, 
					version, 
					"hasVersion", "child", "parent", 
					this.tmRep, 
					this.getM2TMMapper().getM0Scope());
		}
		this.mIVersion = version;
	}

	protected Topic getTmRep() {
		return tmRep;
	}

	protected void setTmRep(Topic tmRep) {
		this.tmRep = tmRep;
	}

	public String getDmDirPath() {
		return this.dmDirPath;
	}

	public void setDmDirPath(String dmDirPath) {
		this.dmDirPath = dmDirPath;
	}

	public String getSrcGenDir() {
		return srcGenDir;
	}

	public void setSrcGenDir(String srcGenDir) {
		this.srcGenDir = srcGenDir;
	}


	/////////innerClass Start////////////////

	public static class RoleConcept{
		/**
		 * A role name, resolved against the roles of the association.
		 */
		public String role;
		public Concept c;

		public RoleConcept(String role, Concept c){
			this.role = role;
			this.c = c;
		}

		/**
		 * Requires c to be non-null.
		 */
		public String getConceptType(){
			return c.getType();
		}		
	}


}

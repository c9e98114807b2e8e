package mane.metamodel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import mane.metamodel.utils.ObjectCreator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

//public class to define all valid Elements of the process configuration

public class ValidElementCreator {
	private Manager manager;
	
	private static Logger logger = Logger.getLogger(ValidElementCreator.class);
	
	public ValidElementCreator(Manager manager){
		this.manager = manager;
	}

	
	/**
	 * The order matters. Concepts are registered before associations because role-ref concept
	 * lookups read manager.getValidConcepts(). A parse failure is rethrown as a RuntimeException
	 * that keeps the cause.
	 */
	public void setValidModelElementsFromXML(){
		try{
			SAXReader reader = new SAXReader();
			try{
				// External entity resolution is turned off before reading. If the parser rejects
				// these features, a warning is logged and parsing continues with its defaults.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}catch(SAXException e){
				logger.warn("external entities could not be disabled", e);
			}
			Document doc = reader.read(Manager.configXML);
			Element root = doc.getRootElement();
			
			setModelAttributes(root);
			setValidConcepts(root);
			setValidAssociations(root);
		}catch(DocumentException e){
			e.printStackTrace();
			throw new RuntimeException("Could not read the model configuration " + Manager.configXML + "!", e);
		}
	}

	private void setModelAttributes(Element root){
		// The name and version attributes are required; a missing one throws a
		// NullPointerException. The model name is stored in lower case, and author is optional.
		manager.setModelName_InM1(root.attribute("name").getStringValue().toLowerCase());
		manager.setVersion_InM1(root.attribute("version").getStringValue());
		
		if(root.attribute("author") != null )
			manager.setAuthor_InM1(root.attribute("author").getStringValue());
	}
	
	private void setValidConcepts(Element root){
		Iterator<Element> it = root.elementIterator("concept");
		Concept c = null;

		while(it.hasNext()){
			Element curC = it.next();
			
			String conceptName = curC.attribute("name").getStringValue();
			c = ObjectCreator.createConcept(conceptName, manager);
			// A concept that cannot be created is skipped along with its realisations.
			if(c == null) continue;
			setAttributesOfValidConcept(c, curC);
			
			//put the newly created concept into the list of all concepts
			manager.getValidConcepts().put(c.getType(), c);
			
			createValidRootRealisations(c, curC);
		}
	}
	
	/**
	 * This method checks if the concept element has the optional attributes "author" and "owner", and if set
	 * for this concept element object set them.
	 * 
	 * @param c - concept object which shall receive the attributes
	 * @param cElem - element in the configuration XML to get the explicit set attribute values
	 */
	private void setAttributesOfValidConcept(Concept c, Element cElem){
		if(cElem.attribute("author") != null)
			c.setAuthor(cElem.attribute("author").getStringValue());
		
		if(cElem.attribute("owner") != null)
			c.setOwner(cElem.attribute("owner").getStringValue());
	}
	
	/**
	 * This method builds all valid RootRealisations of a concept.
	 */
	protected void createValidRootRealisations(Concept c, Element cElem){
		Iterator<Element> rRealIt = cElem.elementIterator("realisation");
		while(rRealIt.hasNext()){
			Element curR = rRealIt.next();
			String rType = curR.attribute("type").getStringValue();
			
			RootRealisation rR = ObjectCreator.createRootRealisation(c, rType);
			c.getValidRealisations().add(rR);
			
			//create all valid realisations of this RootRealisation
			createValidRealisations(rR, curR);
		}	
	}
	
	/**
	 * This method builds all valid Realisations for a specific RootRealisation of a concept.
	 * 
	 * @param rReal
	 * @param realElem
	 */
	private void createValidRealisations(RootRealisation rReal, Element realElem){
		Concept c = rReal.getParent();
		if(c == null){
			logger.error("valid RootRealisation " + rReal.getType() + " does not belong to a valid concept!");
			return;
		}
		
		// Every child element is read whatever its tag, and each one must carry a type attribute.
		Iterator<Element> realIt = realElem.elements().iterator();
		while(realIt.hasNext()){
			String rType = realIt.next().attribute("type").getStringValue();
			
			Realisation r = ObjectCreator.createRealisation(c, rType);
			
			//add not only to the creating RootRealisation but also to the concept itself
			rReal.getValidRealisationTypes().add(r);
			c.getValidRealisations().add(r);			
		}
	}
	
	private void setValidAssociations(Element root){
		Iterator<Element> it = root.elementIterator("association");

		while(it.hasNext()){
			createValidAssociation(it.next());
		}
	}
	
	protected void createValidAssociation(Element assoc){
		String assocName = assoc.attribute("name").getStringValue();
		// The class name is Manager.packageName plus "." plus the XML name. If it cannot be
		// instantiated, none of its roles or combinations are read.
		Association a = (Association)ObjectCreator.createObject(Manager.packageName + "." + assocName, manager.getClass().getClassLoader());
		if(a == null) return;
		
		//put the newly created association into the list of all associations
		manager.getValidAssociations().put(a.getType(), a);

		// Root roles must exist before combinations, because role-ref names are resolved through
		// a.getValidRootRole.
		createValidRootRoles(a, assoc);
		createValidCombinations(a, assoc);
	}
	
	private void createValidRootRoles(Association a, Element assocElem){
		Iterator<Element> rRoleIt = assocElem.elementIterator("role");
		RootRole rRole = null;
		boolean subOccurOnce = false;
		
		while(rRoleIt.hasNext()){
			Element curRole = rRoleIt.next();
			String roleName = curRole.attribute("name").getStringValue();
			
			// The card attribute is required here; cardIsValid later interprets it.
			String card = curRole.attribute("card").getStringValue();
			
			subOccurOnce = getBooleanValueOfXMLAttribute(curRole, "subOccurOnce");

			rRole = ObjectCreator.createRootRole(a, roleName, card, subOccurOnce);
			
			a.getValidRootRoles().add(rRole);
			createValidRoles(rRole, curRole);
		}
	}
	
	private void createValidRoles(RootRole rRole, Element roleElem){
		Iterator<Element> subRIt = roleElem.elementIterator("subrole");
		Role role = null;

		while(subRIt.hasNext()){
			String roleName = subRIt.next().attribute("name").getStringValue();
			role = ObjectCreator.createRole(roleName);
			rRole.getValidRoles().add(role);
		}
	}	
	
	protected void createValidCombinations(Association a, Element assocElem){
		Iterator<Element> vCIt = assocElem.elementIterator("valid-combination");
		while(vCIt.hasNext()){
			Element curVC = vCIt.next();
			
			createValidCombination(a, curVC);
		}
	}
		
	/**
	 * This method creates a valid Combination and returns it.
	 * @param a
	 * @param valComElem
	 */
	protected ValidCombination createValidCombination(Association a, Element valComElem){
		ValidCombination vC = ObjectCreator.createValidCombination(a);
		
		//add to parent Association
		a.getValidCombinations().add(vC);
		
		createValidRCCombinations(vC, valComElem);
		return vC;
	}

	private void createValidRCCombinations(ValidCombination vC, Element vcElem){
		Association a = vC.getParent();
		if(a == null){
			logger.error("ValidCombination has no valid parent Association!");
			return;
		}
		
		Iterator<Element> rccIt = vcElem.elementIterator("role-ref");
		RoleConceptCombination rCC = null;

		// Because this is a hash set, role-refs producing equal combinations collapse into one,
		// which lowers the occurrence counts used by the cardinality check.
		Set<RoleConceptCombination> rCCs = new HashSet<RoleConceptCombination>();

		while(rccIt.hasNext()){
			Element curRCC = rccIt.next();			
			String roleRefName = curRCC.attribute("name").getStringValue();

			RootRole rRole = a.getValidRootRole(roleRefName);
			Set<Concept> cS = getConcepts4RCC(curRCC);
			rCC = ObjectCreator.createRoleConceptCombination(rRole, cS, vC);
			rCCs.add(rCC);
		}

		vC.setCombs(rCCs);
	}
	
	private Set<Concept> getConcepts4RCC(Element rCCElem){
		Iterator<Element> cIt = rCCElem.elementIterator("concept-ref");
		HashSet<Concept> cS = new HashSet<Concept>();
		
		while(cIt.hasNext()){
			Element curC = cIt.next();
			String conceptType = curC.attribute("name").getStringValue();
			
			Concept validC = manager.getValidConcepts().get(conceptType);
			// Unknown concept names are dropped without logging, so a combination may end up with
			// an empty concept set.
			if(validC != null)
				cS.add(validC);
		}
		return cS;
	}
	
	/**
	 * This method checks if a given Attribute within an xml-Element is NOT null and if this attribute has been set to "true" or "0".
	 * If this is the case, then it returns also true, otherwise false.
	 * 
	 * @param elem - XML element in which the attribute shall be checked
	 * @param attributeName - name of the attribute in the XML element which is checked
	 * @return - true if it is different from null and set to "true" or "0", otherwise return false.
	 */
	private boolean getBooleanValueOfXMLAttribute(Element elem, String attributeName){
		if(elem.attribute(attributeName) == null)
			return false;
		
		String aValue = elem.attribute(attributeName).getStringValue();
		// The match is exact and case-sensitive: "True" or "1" yield false.
		if(aValue.equals("true") || aValue.equals("0"))
			return true;
		else
			return false;
	}
}

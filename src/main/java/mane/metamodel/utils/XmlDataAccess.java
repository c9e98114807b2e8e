package mane.metamodel.utils;

import com.sun.msv.verifier.jarv.TheFactoryImpl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.SAXWriter;
import org.dom4j.io.XMLWriter;
import org.iso_relax.verifier.Schema;
import org.iso_relax.verifier.Verifier;
import org.iso_relax.verifier.VerifierConfigurationException;
import org.iso_relax.verifier.VerifierFactory;
import org.iso_relax.verifier.VerifierHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Keeps the metamodel document in memory. Every add method edits that document, then writes it
 * through storeChanges; when storing fails the new element is removed again, so the document
 * matches what was last stored.
 */
public class XmlDataAccess {
	private String path;
	private String xsdPath;
	private Document doc;
	private static Logger logger = Logger.getLogger(XmlDataAccess.class);
	
	
	/**
	 * Constructor of the XmlDataAccess class
	 * @param path of the metamodel file
	 * @param xsdPath path to an schema against that the metamodel file is validated for modifications
	 */
	public XmlDataAccess(String path, String xsdPath){
		this.path = path;
		this.xsdPath = xsdPath;
		// If parsing fails, doc stays null and every later call throws NullPointerException.
		doc = readXML();
	}
	
	/**
	 * Reads the XML from the given path 
	 * @return read XML document
	 */
	private Document readXML(){	
		try {
			SAXReader reader = new SAXReader();
			return reader.read(path);
		} catch (DocumentException e) {
			logger.fatal("Fatal Error while reading XML file! Path: "+path,e);
			e.printStackTrace();
		}
		return null;	
	}
	
	/**
	 * Returns the name of the model
	 * @return name of the model
	 */
	public String getModelName(){
		// The root element must carry a name attribute, else NullPointerException.
		return doc.getRootElement().attribute("name").getStringValue();
	}
	
	/**
	 * Returns the version of the model
	 * @return if not set returns null
	 */
	public String getModelVersion(){
		if(doc.getRootElement().attribute("version")!=null){
			return doc.getRootElement().attribute("version").getStringValue();
		}
		else{
			return null;
		}
	}
	
	/**
	 * Adds the given concept Element to the model
	 * @param concept concept Element that should be added
	 * @return was successfully saved or not
	 */
	public boolean addConcept(Element concept){
		if(concept.getName().equals("concept")){
			// Inserting at the count of existing concepts puts the new one straight after them, as
			// long as all concept elements come first. With 3 concepts followed by associations
			// the index is 3, which is before the first association. elements() is a live view, so
			// the add changes the document.
			int index=doc.getRootElement().elements("concept").size();
			doc.getRootElement().elements().add(index,concept);
			if(storeChanges()){
				return true;
			}
			else{
				doc.getRootElement().remove(concept);
			}
		}
		return false;
	}
	
	/**
	 * Adds a new concept to the model. The concept Element is given over the name of the concept  
	 * @param conceptName name of the concept
	 * @return was successfully saved or not
	 */
	public boolean addConcept(String conceptName){
		Element newConcept=DocumentFactory.getInstance().createElement("concept");
	 	newConcept.addAttribute("name",conceptName);
	 	
	 	int index=doc.getRootElement().elements("concept").size();
	 	doc.getRootElement().elements().add(index,newConcept); 	
	 		 	
		if(storeChanges()){
			return true;
		}	
		else{
			doc.getRootElement().remove(newConcept);
		}	
		return false;		
	}
	
	/**
	 * Adds a rootRealisation of a given type rType to a concept concept
	 * @param conceptName name of the concept to which a RootRealisation should be added
	 * @param rType type of the Realisation
	 * @return was successfully saved or not
	 */
	public boolean addRootRealisation(String conceptName, String rType){
		// The concept must occur exactly once and have no child of the same type yet. This also
		// makes the rollback lookup below find a single element.
		if(getConceptElement(conceptName)!=null && !conceptContainsRootRealisation(conceptName,rType)){
			getConceptElement(conceptName).addElement("realisation").addAttribute("type",rType);	
			if(storeChanges()){
				return true;
			}	
			else{	
				getConceptElement(conceptName).remove(getRootRealisationElement(conceptName,rType));
			}	
		}
		return false;
	}	
	
	/**
	 * Adds a realisation of a given type rType to a concept concept
	 * @param conceptName name of the concept to which a Realisation should be added
	 * @param rootReal type of the root realisation where the Realisation should belong to
	 * @param rType type of the Realisation
	 * @return was successfully saved or not
	 */
	public boolean addRealisation(String conceptName, String rootReal, String rType){
		if(conceptContainsRootRealisation(conceptName,rootReal)){
			getRootRealisationElement(conceptName,rootReal).addElement("subrealisation").addAttribute("type",rType);	
			if(storeChanges()){
				return true;
			}
			else{
				getRootRealisationElement(conceptName,rootReal).remove(getRealisationElement(conceptName,rootReal,rType));	
			}
		}
		return false;
	}
	
	/**
	 * Returns the Element corresponding to the given concept name
	 * @param conceptName name of the concept
	 * @return Element corresponding to the concept name
	 */
	public Element getConceptElement(String conceptName){
		// Names are placed inside a single-quoted XPath literal, so they must not contain a quote
		// character. The path is relative to the document, so the root element must be named
		// model.
		List items = doc.selectNodes("model/concept[@name='"+conceptName+"']");
		// Only a unique match is returned; no match or several matches give null.
		if(items.size()>0 && items.size()<=1){
			return (Element)items.get(0);
		}
		else{
			return null;
		}
	}
	
	/**
	 * Returns the Element corresponding to the rootRealisation of a given concept name and realisation type
	 * @param conceptName concept name
	 * @param rType realisation type
	 * @return Element corresponding to the rootRealisation of a given concept name and realisation type
	 */
	public Element getRootRealisationElement(String conceptName,String rType){
		List items = doc.selectNodes("model/concept[@name='"+conceptName+"']/realisation[@type='"+rType+"']");
		if(items.size()>0 && items.size()<=1){
			return (Element)items.get(0);
		}
		else{
			return null;
		}		
	}
	
	/**
	 * Returns the Element corresponding to the realisation of a given concept name, rootRealisation and realisation type
	 * @param conceptName concept name
	 * @param rootReal root realisation type
	 * @param rType realisation type
	 * @return Element corresponding to the realisation of a given concept name, rootRealisation and realisation type
	 */
	public Element getRealisationElement(String conceptName,String rootReal,String rType){
		List items = doc.selectNodes("model/concept[@name='"+conceptName+"']/realisation[@type='"+rootReal+"']/subrealisation[@type='"+rType+"']");
		if(items.size()>0 && items.size()<=1){
			return (Element)items.get(0);
		}
		else{
			return null;
		}
	}
	
	/**
	 * Checks if a concept with the given concept name contains a realisation with the given name,
	 * @param conceptName name of the concept
	 * @param rootReal name of the root realisation
	 * @param rType realisation type
	 * @return true if contains else false
	 */
	public boolean rootRealContainsRealisation(String conceptName,String rootReal,String rType){
		Element rRElem=getRootRealisationElement(conceptName,rootReal);
		if(rRElem!=null){
			// All child elements are checked whatever their name. Each must carry a type
			// attribute, or attributeValue returns null and equals throws.
			Iterator<Element> i=rRElem.elements().iterator();
			while(i.hasNext()){
				Element curReal=i.next();
				if(curReal.attributeValue("type").equals(rType)){
					return true;
				}						
			}
		}
		return false;	
	}
	
	/**
	 * Checks if a concept with the given concept name contains a root realisation with the given name,
	 * @param conceptName name of the root concept
	 * @param rType root Realisation type
	 * @return true if contains else false (if concept is null or its not equipped wit the roleName it returns false)
	 */
	public boolean conceptContainsRootRealisation(String conceptName,String rType){
		Element concept=getConceptElement(conceptName);
		if(concept!=null){
			// The same rule applies here: every child of the concept needs a type attribute.
			Iterator<Element> i=concept.elements().iterator();
			while(i.hasNext()){
				Element curReal=i.next();
				if(curReal.attributeValue("type").equals(rType)){
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Adds the given association Element to the model
	 * @param assoc Element of the given association that should be added
	 * @return was successfully saved or not
	 */
	public boolean addAssociation(Element assoc){
		if(assoc.getName().equals("association")){
			// Associations are appended at the end, after all concepts.
			doc.getRootElement().elements().add(assoc);	
			if(storeChanges()){
				return true;
			}	
			else{
				doc.getRootElement().remove(assoc);
			}
		}
		return false;
	}
	
	/**
	 * Returns the association Element corresponding to the given association name
	 * @param assocName name of the association
	 * @return Element of the named association or null if the document contains more than one or no association for the specified name
	 */
	public Element getAssociationElement(String assocName){
		List items = doc.selectNodes("model/association[@name='"+assocName+"']");
		if(items.size()>0 && items.size()<=1){
			return (Element)items.get(0);
		}
		else{
			return null;
		}
	}
	
	
	/**
	 * Checks if the association element with the specified association name possesses a role specified by the given role name
	 * @param assocName name of the association
	 * @param roleName name of the role 
	 * @return true if the association possesses the role otherwise false
	 */
	public boolean associationContainsRootRole(String assocName,String roleName){
		Element assocElem=getAssociationElement(assocName);
		if(assocElem!=null){
			for(Iterator<Element> i=assocElem.elementIterator("role");i.hasNext();){
				Element curRole=i.next();
				if(curRole.attributeValue("name").equals(roleName)){
					return true;
				}
			}
		}
		return false;	
	}
	
	
	/**
	 * Adds a root role to the association with the specified name
	 * @param assocName name of the association
	 * @param roleName name of the root role that should be added
	 * @param card cardinality of the addressed concepts for the given role
	 * @param subOccurOnce constraint if sub-roles occur only once
	 * @return was successfully saved or not
	 */
	public boolean addRootRole(String assocName,String roleName,String card,boolean subOccurOnce){
		Element assoc=getAssociationElement(assocName);
		if(assoc!=null && !associationContainsRootRole(assocName,roleName)){
			int index=assoc.elements("role").size();
			Element role=createRootRoleElement(roleName,card,subOccurOnce);
			// The name-filtered list is backed by assoc, so adding at its size places the new role
			// directly after the last existing role rather than at the end of the association.
			assoc.elements("role").add(index,role);
			if(storeChanges()){
				return true;
			}
			else{
				getAssociationElement(assocName).remove(role);
			}	
		}
		return false;
	}
	
	
	/**
	 * Creates an Element corresponding to a role with the specified name, the possible cardinality and if the subrole occurs only once by the given parameters
	 * @param roleName name of the role that should be generated
	 * @param card cardinality of the role
	 * @param subOccurOnce constraint if sub-roles occur only once
	 * @return the created role Element
	 */
	public Element createRootRoleElement(String roleName, String card,boolean subOccurOnce){
		Element role=DocumentFactory.getInstance().createElement("role");
		role.addAttribute("name",roleName);  
		role.addAttribute("card",card);
		if(subOccurOnce){
			role.addAttribute("subOccurOnce","true");
		}
		else{
			role.addAttribute("subOccurOnce", "false");
		}
		return role;
	}
	
	/**
	 * Adds a subRole to the given root role in the given association	
	 * @param assocName name of the association where the root role belongs to
	 * @param rRoleName name of the root role to which the subRole should be added
	 * @param roleName name of the subRole that should be added to the root role
	 * @return was successfully saved or not
	 */
	public boolean addRole(String assocName,String rRoleName,String roleName){
		if(associationContainsRootRole(assocName,rRoleName)){
			Element rRole=getRootRoleElement(assocName,rRoleName);
			// addAttribute returns the element itself, so roleElem is the new subrole, which the
			// rollback removes.
			Element roleElem=rRole.addElement("subrole").addAttribute("name",roleName);
			if(storeChanges()){
				return true;
			}	
			else{	
				rRole.remove(roleElem);
			}	
		}
		return false;
	}
	
	
	/**
	 * Returns the root role Element associated with the specified association name and role name
	 * @param assocName name of the association
	 * @param roleName name of the role that should be returned
	 * @return root role Element associated with the specified association name and role name
	 */
	public Element getRootRoleElement(String assocName,String roleName){
		List items = doc.selectNodes("model/association[@name='"+assocName+"']/role[@name='"+roleName+"']");
		if(items.size()>0 && items.size()<=1){
			return (Element)items.get(0);
		}
		else{
			return null;
		}
	}	

	
	/**
	 * Adds a valid combination to the association with the specified name 
	 * (the XML must contain in each case a possible combination of role-concept pairs
	 * 	for all roles of the association
	 * @param assocName name of the association
	 * @param valCom ValidCombination-Element which should be added to the association
	 * @return was successfully saved or not
	 */
	public boolean addValidCombination(String assocName, Element valCom){
		Element assoc=getAssociationElement(assocName);
		if(assoc!=null){
			// The element is appended after everything in the association, and its name is not
			// checked.
			assoc.elements().add(valCom);
			if(storeChanges()){
				return true;
			}	
			else{
				assoc.remove(valCom);
			}	
		}
		return false;
	}

	
	/**
	 * Checks, if the current document fits to the Schema as defined in the Constructor
	 * @return true, if the Schema fits otherwise false
	 */
	public boolean docIsValid(){	
		try {
			// The schema is compiled anew from xsdPath on every call.
			VerifierFactory factory = new TheFactoryImpl();
			File f=new File(xsdPath);
			Schema schema = factory.compileSchema(f);
			Verifier verifier=schema.newVerifier();
			
			// The handler only logs, so verification runs on past errors and the outcome is read
			// from isValid afterwards.
			verifier.setErrorHandler(new ErrorHandler(){
				public void error(SAXParseException saxParseEx){
					logger.error("Error during validation! ",saxParseEx);
				}
				public void fatalError(SAXParseException saxParseEx){
					logger.fatal("Fatal error during validation!",saxParseEx);
				}
				public void warning(SAXParseException saxParseEx){
					logger.warn("Warning during validation!",saxParseEx);
				}
			});
			
			VerifierHandler handler=verifier.getVerifierHandler();
			// This validates the in-memory document by replaying it as SAX events, not the file on
			// disk.
			SAXWriter writer=new SAXWriter(handler);
			writer.write(this.doc);
			return handler.isValid();
			
		} catch (SAXException e) {
			logger.fatal("Could not compile metamodelSchema!",e);
		} catch (IOException e) {
			logger.fatal("Could not compile metamodelSchema!",e);
		} catch (VerifierConfigurationException e) {
			logger.fatal("Could not configure Verifier!",e);
		}
		return false;
	}
	
	
	/**
	 * Stores the changes if the model in the specified file path
	 * @return if the changes could be saved without mistakes returns true otherwise false
	 */
	private boolean storeChanges(){
		try {
			// Nothing is written unless the whole document validates. A false result makes the
			// caller undo its change.
			if(docIsValid()){
				OutputFormat format = OutputFormat.createPrettyPrint();
				// The file is encoded in UTF-8, matching the encoding OutputFormat declares by
				// default.
				try (FileWriter file = new FileWriter(path, StandardCharsets.UTF_8)) {
					XMLWriter writer = new XMLWriter(file, format);
					writer.write(doc);
					// Closing the XMLWriter also closes the FileWriter, so the second close from
					// the try block has no further effect.
					writer.close();
				}
				return true;
			}
			return false;
		} catch (IOException e) {
			logger.warn("Could not store changes!",e);
		}
		return false;
	}

}

package mane.dmg;

import fmpp.ProcessingException;
import fmpp.progresslisteners.ConsoleProgressListener;
import fmpp.setting.SettingException;
import fmpp.setting.Settings;
import fmpp.tdd.FunctionCall;
import fmpp.util.FileUtil;

import freemarker.ext.dom.NodeModel;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** 
* Class can generate code for or more complete FreeMarker data models. 
*/

public class CodeGenerator {
	/**
	 * dmXMLSpecDir and srcGenDir are joined directly to file and model names, so both must end
	 * with a file separator. mmXSDPath adds its own separator.
	 */
	private String dmXMLSpecDir;
	private String mmXSDPath;
	private String srcGenDir;
	private static final String fSep = System.getProperty("file.separator");
	private static Logger logger = Logger.getLogger(CodeGenerator.class);

	/**
	* Constructs a new CodeGenerator with a given directory where to find the XML resources (dmDirPath), and 
	* a directory where to generate the Java Classes on (srcGenPath).
	* @param   dmDirPath   the directory where the XML resources for model generating are stored.
	* @param   srcGenPath   the directory where to store the generated Java classes.
	*/
	public CodeGenerator(String dmDirPath, String srcGenPath) {
		dmXMLSpecDir = dmDirPath;
		this.srcGenDir = srcGenPath;
		// The schema must sit beside the model XML files under the fixed name metamodelSchema.xsd.
		mmXSDPath = dmDirPath+fSep+"metamodelSchema.xsd";
	}
	
	/**
	* Generates the code for a given XML file and copies the XML to a directory in the genPath of CodeGenerator.
	* The XML File must be specified without "/" or "\" in front (=filename); a .xml suffix is removed.
	* @param xmlFileName The name of the xml file to generate from.
	*/
	public void generateModelCode(String xmlFileName) {
		// Only a lowercase ".xml" suffix is stripped, e.g. "shop.xml" becomes "shop". The suffix
		// is added back on every read.
		if (xmlFileName.endsWith(".xml")) {
			xmlFileName = xmlFileName.substring(0, xmlFileName.length()-4);
		}

		String modelName = getModelNameFromXML(xmlFileName);
		// A null name means the XML could not be read, and nothing is generated.
		if (modelName == null) return;
		
		// This switches FreeMarker logging off for the whole process before any template runs. If
		// that fails, a RuntimeException aborts the call.
		shutFreeMarkerLoggerUp();
		try {
			// Relative settings such as sourceRoot "templates" and the output root resolve against
			// srcGenDir.
			Settings settings = new Settings(new File(srcGenDir));
	    	settings.add( "sourceEncoding", "UTF-8" );
			setSrcOutputRoot(settings, modelName);
			setModelData(settings, xmlFileName);
			settings.addProgressListener(new ConsoleProgressListener());
			settings.execute();
			// The copy must follow execute. It goes into the lowercased output directory that
			// execute fills, and generateCode later reads the XML from this copy.
			copyXmlToGenPackage(modelName.toLowerCase(), xmlFileName);
			logger.info("Code generated for "+xmlFileName);
		} catch (SettingException e) {
			logger.fatal("Fatal Error: Could not set Settings for code generation!", e);
			e.printStackTrace();
		} catch (ProcessingException e) {
			logger.fatal("Fatal Error: Could not generate Code. An Error occured during code generation!", e);
			e.printStackTrace();
		}
	}
	
	/**
	* Generates the code for a given XML file into the genPath of CodeGenerator.
	* Only generates Java Class of Concept with given name.
	* You need to generate the Model first!
	* See: generateModelCode
	* The XML File must be specified without .xml suffix and without "/" or "\" in front (=filename).
	* @param modelXml The name of the Model xml file to generate from.
	* @param conceptName The name of the Concept to generate
	*/
	public void generateConceptCode(String modelXml, String conceptName) {
		generateCode(modelXml, conceptName, "concept");
	}
	
	/**
	* Generates the code for a given XML file into the genPath of CodeGenerator.
	* Only generates Java Class of Association with given name.
	* You need to generate the Model first!
	* See: generateModelCode
	* The XML File must be specified without .xml suffix and without "/" or "\" in front (=filename).
	* @param modelXml The name of the Model xml file to generate from.
	* @param assocName The name of the Association to generate
	*/
	public void generateAssociationCode(String modelXml, String assocName) {
		generateCode(modelXml, assocName, "association");
	}

	/**
	 * Returns the root element's name attribute, or null when the file cannot be read or parsed.
	 * External entities are not resolved. The root element must carry a name attribute.
	 */
	private String getModelNameFromXML(String xmlFileName) {
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = reader.read(dmXMLSpecDir+xmlFileName+".xml");
			return doc.getRootElement().attribute("name").getStringValue();
		} catch (DocumentException e) {
			logger.error("Could not read xml: "+xmlFileName+"!", e);
			e.printStackTrace();
		} catch (SAXException e) {
			logger.error("Could not read xml: "+xmlFileName+"!", e);
			e.printStackTrace();
		}
		return null;
	}
	
	private void shutFreeMarkerLoggerUp() {
		/*Shut FreeMarker logger up.*/
		try {
		    freemarker.log.Logger.selectLoggerLibrary(freemarker.log.Logger.LIBRARY_NONE);
		} catch (ClassNotFoundException e) {
		    throw new RuntimeException("Failed to disable FreeMarker logging.");
		}
	}
	
	/**
	 * The output directory is the lowercased model name, e.g. model "Shop" writes to
	 * srcGenDir/shop. copyXmlToGenPackage and getNodesForDataSetting rely on the same lowercasing.
	 */
	private Settings setSrcOutputRoot(Settings settings, String modelName) {
		try {
			settings.add("sourceRoot", "templates");
			settings.add("outputRoot", modelName.toLowerCase());
			return settings;
		} catch (SettingException e) {
			logger.error("Could not add Setting attributes sourceRoot and outputRoot!", e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Templates see the whole model XML as doc, plus date, xmlFileName and genDir. Returns null
	 * after logging a failure.
	 */
	private Settings setModelData(Settings settings, String xmlFileName) {
		Map<String, Object> root = new HashMap<String, Object>();
		try {
			root.put("doc", NodeModel.parse(new File(dmXMLSpecDir+xmlFileName+".xml")));
			root.put("date", getGenerationDate());
			root.put("xmlFileName", xmlFileName);
			root.put("genDir", srcGenDir);
			settings.set("data", root);
			return settings;
		} catch (SAXException e) {
			logger.fatal("Could not parse xml:"+xmlFileName+"!", e);
			e.printStackTrace();
		} catch (IOException e) {
			logger.fatal("Could not parse xml:"+xmlFileName+"!", e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			logger.fatal("Could not parse xml:"+xmlFileName+"!", e);
			e.printStackTrace();
		} catch (SettingException e) {
			logger.fatal("Could not set data!", e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Unlike setModelData, this sets no genDir, so templates run for a single concept or
	 * association cannot read it.
	 */
	private Settings setDataFromXMLNode(Settings settings, Node node, String xmlFileName) {
		Map<String, Object> root = new HashMap<String, Object>();
		try {
			root.put("doc", NodeModel.wrap(node));
			root.put("date", getGenerationDate());
			root.put("xmlFileName", xmlFileName);
			settings.set("data", root);
			return settings;
		} catch (SettingException e) {
			logger.error("Could not set data for code generation!", e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds doc > shallow copy of the model root > the one matching element. Templates then reach
	 * it through the model root, as they do for the whole model.
	 */
	private Node getNodesForDataSetting(String xmlFileName, String modelName, String nValue, String tagName) {
		Node conceptN = null;
		Node modelN = null;
		// Reads the copy written by copyXmlToGenPackage, so generateModelCode must have run for
		// this model first.
		String url = srcGenDir + modelName + fSep +"xmlSpec"+fSep+xmlFileName+".xml";
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			org.w3c.dom.Document doc = parser.parse(url);
			Element root = doc.getDocumentElement();
			 NodeList nodeList = root.getElementsByTagName(tagName);
			 // getElementsByTagName searches all descendants. When several elements share the
			 // name, the last one wins. Every element with this tag must have a name attribute.
			 for (int i = 0 ; i < nodeList.getLength() ; i++) {
				 Node curNode = nodeList.item(i);
				 if (curNode.getAttributes().getNamedItem("name").getNodeValue().equals(nValue)) {
					 conceptN = curNode;
				 }
			 }
			// Returns null when no element of this tag has the name nValue.
			if (conceptN == null) return null;
			Element docRoot = doc.createElement("doc");
			// A shallow clone keeps the root's attributes, such as name, but none of its children.
			modelN = root.cloneNode(false);
			// appendChild moves the element out of its place in the parsed document.
			modelN.appendChild(conceptN);
			docRoot.appendChild(modelN);
			return docRoot.cloneNode(true);
		} catch (ParserConfigurationException e) {
			logger.error("Configuration Error of DocumentBuilderFactory!", e);
			e.printStackTrace();
		} catch (SAXException e) {
			logger.error("Could not parse URL: " +url, e);
			e.printStackTrace();
		} catch (IOException e) {
			logger.error("Could not parse URL: " +url, e);
			e.printStackTrace();
		}
		return null;
	}
	
	private void copyXmlToGenPackage(String modelName, String xmlFileName) {
		// mkdir creates only the last level, and its result is unchecked. The model directory
		// itself comes from the preceding execute.
		new File(srcGenDir+modelName+fSep+"xmlSpec").mkdir();
		File srcXML = new File(dmXMLSpecDir+xmlFileName+".xml"); 
		File dstXML = new File(srcGenDir+modelName+fSep+"xmlSpec"+fSep+xmlFileName+".xml");
		File srcXSD = new File(mmXSDPath); 
		File dstXSD = new File(srcGenDir+modelName+fSep+"xmlSpec"+fSep+"metamodelSchema.xsd");
		try {
			FileUtil.copyFile(srcXML, dstXML);
			FileUtil.copyFile(srcXSD, dstXSD);
		} catch (IOException e) {
				logger.error("Could not copy XMLs for model: "+modelName, e);
				e.printStackTrace();
		}
	}
	
	/**
	 * Uses the short date and time style of the JVM's default locale, so the stamp varies by
	 * locale.
	 */
	private static String getGenerationDate() {
		return DateFormat.getInstance().format(new Date());
	}
	
	private Settings ignoreTemplates(Settings settings) {
		try {
			List<String> params = new ArrayList<String>();
			params.add("**/*.ftl");
			FunctionCall functionCall = new FunctionCall("ignore", params);
			settings.add("modes", functionCall);
			return settings;
		} catch (SettingException e) {
			logger.error("Could not set setting to ignore templates!", e);
			e.printStackTrace();
		}
		return null;
	}
	
	private Settings executeTemplate(Settings settings, String templateName) {
		try {
			List<String> params = new ArrayList<String>();
			params.add("**/"+templateName+".ftl");
			FunctionCall functionCall = new FunctionCall("execute", params);
			settings.add("modes", functionCall);
			return settings;
		} catch (SettingException e) {
			logger.error("Could not set setting to execute template:"+templateName+"!", e);
			e.printStackTrace();
		}
		return null;
	}
	
	private void generateCode(String xmlFileName, String nValue, String tagName) {
		String modelName = getModelNameFromXML(xmlFileName);
		if (modelName == null) return;
		shutFreeMarkerLoggerUp();
		try {
			Settings settings = new Settings(new File(srcGenDir));
			settings.add( "sourceEncoding", "UTF-8" );
			setSrcOutputRoot(settings, modelName);
			// The model name is lowercased to find the copied XML in the output directory.
			setDataFromXMLNode(settings, getNodesForDataSetting(xmlFileName, modelName.toLowerCase(), nValue, tagName), xmlFileName);
			ignoreTemplates(settings);
			executeTemplate(settings, tagName);
			settings.addProgressListener(new ConsoleProgressListener());
			settings.execute();
			logger.info("Code generated for "+tagName+" "+nValue);
		} catch (SettingException e) {
			logger.fatal("Fatal Error: Could not set Settings for code generation of "+tagName+" "+nValue+"!", e);
			e.printStackTrace();
		} catch (ProcessingException e) {
			logger.fatal("Fatal Error: Could not generate Code of "+tagName+" "+nValue+"!"+".An Error occured during code generation!", e);
			e.printStackTrace();
		}	
	}
}

/*
 * Base for mapping a metamodel into a topic map. It finds the model topic and version topic by
 * name and builds scopes from them. M1 scopes combine the model and version topics, optionally
 * with one extra topic. The M0 scope is built from the Manager's own topic. A missing version
 * topic is created, but a missing model topic only yields null and a warning.
 */
package mane.metamodel;

import ce.tm4scholion.tm.Scope;
import ce.tm4scholion.tm.Topic;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class Mapper {
	
	private ce.tm4scholion.tm.Manager tmManager;
	private Manager mmManager;
	private String modelName;
	private String modelVersion;
	protected static Logger logger = Logger.getLogger(Mapper.class);
	
	public Mapper () {

	}
	
	public Mapper(String modelName,String modelVersion,Manager mmManager,ce.tm4scholion.tm.Manager tmManager) {
		this.modelName=modelName;
		this.modelVersion=modelVersion;
		this.mmManager=mmManager;
		this.tmManager=tmManager;		
	}
	
	/**
	 * Builds the model-plus-version context and passes it to getScope.
	 */
	protected Scope getM1Scope() {	
		Set<Topic> context = new HashSet<Topic>();
		context.add(getModelTopic());
		context.add(getVersionTopic());
		return tmManager.getScope(context);
	}
	
	/**
	 * Uses the same context as getM1Scope but resolves it through getScopeByContext.
	 */
	protected Scope getExistingM1Scope() {	
		Set<Topic> context = new HashSet<Topic>();
		context.add(getModelTopic());
		context.add(getVersionTopic());
		return tmManager.getScopeByContext(context);
	}
	
	/**
	 * Returns null until the Manager has a topic representation.
	 */
	protected Scope getM0Scope () {
		if(mmManager.getTmRep()!=null) return tmManager.getScope(mmManager.getTmRep());
		return null;
	}
	
	protected Scope getExistingM1Scope(Topic t) {	
		Set<Topic> context = new HashSet<Topic>();
		context.add(t);
		context.add(getModelTopic());
		context.add(getVersionTopic());
		return tmManager.getScopeByContext(context);
	}
	
	protected Scope getM1Scope(Topic t) {	
		Set<Topic> context = new HashSet<Topic>();
		context.add(t);
		context.add(getModelTopic());
		context.add(getVersionTopic());
		return tmManager.getScope(context);
	}
	
	/**
	 * Compares only the first topic name of each metamodel instance, and the first match wins. It
	 * returns null both when there are no instances, which is logged, and when none matches, which
	 * is not logged.
	 */
	protected Topic getModelTopic() {
		Topic model = null;
		Set<Topic> instances = tmManager.getInstancesOf(tmManager.getTopicType("metamodel"));
		if(instances.isEmpty()) {
			logger.warn("No model types (M1) were found!");
			return null;
		}
		Iterator<Topic> i = instances.iterator();
		Topic curT;
		while (i.hasNext()) {
			curT=i.next();
			if(curT.getTopicNames().iterator().next().getValue().equals(modelName)) {
				model=curT;
				break;
			}
		}
		return model;
	}
	
	protected Topic getVersionTopic() {
		Topic version = null;
		Set<Topic> instances = tmManager.getInstancesOf(tmManager.getTopic("metamodelVersion"));
		Iterator<Topic> i = instances.iterator();
		Topic curT;
		while (i.hasNext()) {
			curT=i.next();
			if(curT.getTopicNames().iterator().next().getValue().equals(modelVersion)) {
				version=curT;
				break;
			}
		}
		if(version==null) {
			// Creating the version topic here means later calls find it instead of adding another.
			version=tmManager.addTopicOfType(modelVersion,tmManager.getTopic("metamodelVersion"));
		}
		return version;
	}
	
	/**
	 * The parameter shadows the modelName field. getModelTopic matches the field, while the
	 * instance search matches the parameter within the M1 scope. Returns null when the model topic
	 * is missing or no instance matches.
	 */
	protected Topic getModelInstance(String modelName) {
		Topic modelInstance = null;
		Topic model=getModelTopic();
		if(model!=null) {
			Iterator<Topic> i = tmManager.getInstancesOf(model,this.getM1Scope()).iterator();
			Topic curT;
			while(i.hasNext()) {
				curT = i.next();
				if(curT.getTopicNames().iterator().next().getValue().equals(modelName)) {
					modelInstance=curT;
					break;
				}
			}		
		}
		return modelInstance;
	}
	
	public ce.tm4scholion.tm.Manager getTmManager() {
		return tmManager;
	}

	protected void setTmManager(ce.tm4scholion.tm.Manager tmManager) {
		this.tmManager = tmManager;
	}

	public Manager getMmManager() {
		return mmManager;
	}

	protected void setMmManager(Manager mmManager) {
		this.mmManager = mmManager;
	}

	public String getModelName() {
		return modelName;
	}

	protected void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getModelVersion() {
		return modelVersion;
	}

	protected void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}
	

}

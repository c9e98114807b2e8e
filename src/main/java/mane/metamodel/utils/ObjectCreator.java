package mane.metamodel.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import mane.metamodel.Association;
import mane.metamodel.Concept;
import mane.metamodel.Manager;
import mane.metamodel.Realisation;
import mane.metamodel.Role;
import mane.metamodel.RoleConceptCombination;
import mane.metamodel.RootRealisation;
import mane.metamodel.RootRole;
import mane.metamodel.ValidCombination;

import org.apache.log4j.Logger;

/**
 * Reflection factory for metamodel objects. Every method logs and returns null when the class, its
 * constructor or the call itself fails, so callers must check for null. The static fields below
 * are scratch state: each method reassigns every field it uses before reading it.
 */
public class ObjectCreator {
	private static Class<?> classDefinition;
	
	private static Class<?>[] intArgsClass;
	private static Object[] intArgs;
	private static Constructor<?> intArgsConstructor;
	private static Logger logger = Logger.getLogger(ObjectCreator.class);
	
	/**
	 * Creates an object for the given class name
	 * @param className className of the object that is to be created
	 * @param cl class loader used to load the class
	 * @return object which is an instance of the given class name
	 */
	public static Object createObject(String className,ClassLoader cl){
		Object object=null;
		try {
			// Passing true runs the class's static initialisers on load, and cl decides where the
			// name is looked up.
			classDefinition=Class.forName(className,true,cl);
			// This needs an accessible no-argument constructor. Class.newInstance passes
			// exceptions thrown by that constructor straight through, unwrapped, and they are not
			// caught here.
			object=classDefinition.newInstance();
		} catch (InstantiationException e) {
			logger.fatal("Could not create Object for class name: "+className+"!",e);
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			logger.fatal("Could not create Object for class name: "+className+"!",e);
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			logger.fatal("Could not create Object for class name: "+className+"!",e);
			e.printStackTrace();		
		}
		return object;
	}
	
	/**
	 * Creates an Object for the given class which is bind to the coherent constructor
	 * @param constructor constructor which is bind to the class that should be created
	 * @param arguments arguments that should be constructed
	 * @return object for the given constructor
	 */
	public static Object createObject(Constructor<?> constructor,Object[] arguments){
		Object object=null;
		try {
			// The arguments must match the constructor's parameters in count and type, with
			// primitives given as their wrapper objects; otherwise IllegalArgumentException is
			// thrown. Anything the constructor throws arrives wrapped in
			// InvocationTargetException.
			object=constructor.newInstance(arguments);
			return object;
		} catch (InstantiationException e) {
			logger.fatal("Could not create Object for class: "+constructor.getName()+"!",e);
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			logger.fatal("Could not create Object for class: "+constructor.getName()+"!",e);
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			logger.fatal("Could not create Object for class: "+constructor.getName()+"!",e);
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			logger.fatal("Could not create Object for class: "+constructor.getName()+"!",e);
			e.printStackTrace();
		}
		// Reached only after a caught failure, so the result is null.
		return object;
	}
	
	/**
	 * Creates an object of the class Manager
	 * @param tmManager reference to the corresponding tm manager
	 * @param packageName name of the domain specific package
	 * @param cl class loader used to load the Manager class
	 * @return Manager object
	 */
	public static Manager createManager(ce.tm4scholion.tm.Manager tmManager,String packageName,ClassLoader cl){
		try {
			// The domain package must hold a class named exactly Manager with a public constructor
			// taking ce.tm4scholion.tm.Manager. getConstructor sees public constructors only and
			// needs exact parameter types.
			intArgsClass=new Class<?>[] {ce.tm4scholion.tm.Manager.class};
			intArgs=new Object[] {tmManager};
			classDefinition=Class.forName(packageName+"."+"Manager",true,cl);
			intArgsConstructor=classDefinition.getConstructor(intArgsClass);	
			// The cast sits outside the catch list: a loaded class not assignable to
			// mane.metamodel.Manager throws ClassCastException to the caller. A null from
			// createObject casts to null.
			return (Manager)ObjectCreator.createObject(intArgsConstructor,intArgs);
		} catch (ClassNotFoundException e1) {
			logger.fatal("Could not find Manager for package: "+packageName+"!",e1);
			e1.printStackTrace();
		} catch (NoSuchMethodException e2) {
			logger.fatal("Could not find such a method for Manager in package: "+packageName+"!",e2);
			e2.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Creates an object of the class Concept
	 * @param conceptType type of the concept
	 * @param mmManager reference to the corresponding mm manager
	 * @return concept object or null if the class could not be found
	 */
	public static Concept createConcept(String conceptType,Manager mmManager){
		try {
			intArgsClass=new Class<?>[] {Manager.class};
			intArgs=new Object[] {mmManager};
			// Concept classes are resolved in the manager's package with the manager's class
			// loader, e.g. package "p.q" and type "X" give "p.q.X". A null mmManager throws
			// NullPointerException here.
			classDefinition=Class.forName(mmManager.getPackageName()+"."+conceptType, true, mmManager.getClass().getClassLoader());
			intArgsConstructor=classDefinition.getConstructor(intArgsClass);
			return (Concept)ObjectCreator.createObject(intArgsConstructor,intArgs);
		} catch (ClassNotFoundException e1) {
			logger.fatal("Could not find class for "+conceptType+"!",e1);
			e1.printStackTrace();
		} catch (NoSuchMethodException e2) {
			logger.fatal("Could not find such a method for class: "+conceptType+"!",e2);
			e2.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Creates a RootRealisation
	 * @param c Concept to that the RootRealisation should belong
	 * @param rType type of RootRealisation
	 * @return created RootRealisation object
	 */
	public static RootRealisation createRootRealisation(Concept c, String rType){
		try {
			// The second constructor argument is always the empty string.
			intArgsClass=new Class<?>[]{String.class, String.class, Concept.class};
			intArgs=new Object[]{rType,"",c};
			// The one-argument forName uses the loader of ObjectCreator itself, unlike the domain
			// lookups above.
			classDefinition=Class.forName("mane.metamodel.RootRealisation");
			intArgsConstructor=classDefinition.getConstructor(intArgsClass);
			return (RootRealisation)ObjectCreator.createObject(intArgsConstructor, intArgs);
		} catch (ClassNotFoundException e) {
			logger.fatal("Could not find class for mane.metamodel.RootRealisation!",e);
			e.printStackTrace();
		} catch (SecurityException e) {
			// SecurityException is unchecked and can come from getConstructor.
			logger.fatal("Could not get Constructor for mane.metamodel.RootRealisation!",e);
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			logger.fatal("Could not find such a method for mane.metamodel.RootRealisation!",e);
			e.printStackTrace();
		}		
		return null;	
	}
	
	/**
	 * Creates a Realisation with the type rType for a given concept c
	 * @param c - concept to that the Realisation should belong
	 * @param rType - type of the Realisation
	 * @return created Realisation object
	 */
	public static Realisation createRealisation(Concept c, String rType){
		try {
			intArgsClass=new Class<?>[]{String.class, String.class, Concept.class};
			intArgs=new Object[]{rType,"",c};
			classDefinition=Class.forName("mane.metamodel.Realisation");
			intArgsConstructor=classDefinition.getConstructor(intArgsClass);
			return (Realisation)ObjectCreator.createObject(intArgsConstructor,intArgs);
		} catch (ClassNotFoundException e) {
			logger.fatal("Could not find class for mane.metamodel.Realisation!",e);
			e.printStackTrace();
		} catch (SecurityException e) {
			logger.fatal("Could not get Constructor for mane.metamodel.Realisation!",e);
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			logger.fatal("Could not find such a method for mane.metamodel.Realisation!",e);
			e.printStackTrace();
		}
		return null;
	}	
	
	/**
	 * Creates an Association of the given class, with mmManager as the only constructor argument.
	 * Unlike createConcept, className must be fully qualified; only the class loader comes from
	 * the manager.
	 */
	public static Association createAssociation(String className, Manager mmManager){
		try {
			intArgsClass=new Class<?>[] {Manager.class};
			intArgs=new Object[] {mmManager};
			classDefinition=Class.forName(className, true, mmManager.getClass().getClassLoader());
			intArgsConstructor=classDefinition.getConstructor(intArgsClass);
			return (Association)ObjectCreator.createObject(intArgsConstructor,intArgs);
		} catch (ClassNotFoundException e1) {
			logger.fatal("Could not find class: "+className+"!",e1);
			e1.printStackTrace();
		} catch (SecurityException e2) {
			logger.fatal("Could not get Constructor for "+className+"!",e2);
			e2.printStackTrace();
		} catch (NoSuchMethodException e3) {
			logger.fatal("Could not find such a method for "+className+"!",e3);
			e3.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Creates a RootRole for the given association a, with the name roleName, the card of and subOccurOnce
	 * @param a Association the RootRole should belong to
	 * @param roleName name of the RootRole
	 * @param card cardinality the RootRole has for the given Association
	 * @param subOccurOnce subRoles of the RootRole are only valid if a corresponding Realisation is set for the in the corresponding Association paired Concept
	 * @return created RootRole
	 */
	public static RootRole createRootRole(Association a, String roleName, String card,boolean subOccurOnce){
		try {
			// boolean.class matches a primitive boolean parameter. The boxed subOccurOnce in
			// intArgs is unwrapped when the constructor is invoked.
			intArgsClass=new Class<?>[]{Association.class, String.class, String.class, boolean.class};
			intArgs=new Object[]{a,roleName,card,subOccurOnce};
			classDefinition=Class.forName("mane.metamodel.RootRole");
			intArgsConstructor=classDefinition.getConstructor(intArgsClass);
			return (RootRole)ObjectCreator.createObject(intArgsConstructor,intArgs);
		} catch (ClassNotFoundException e) {
			logger.fatal("Could not find class for mane.metamodel.RootRole!",e);
			e.printStackTrace();
		} catch (SecurityException e) {
			logger.fatal("Could not get Constructor for mane.metamodel.RootRole!",e);
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			logger.fatal("Could not find such a method for mane.metamodel.RootRole!",e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Creates a Role object for the given role name
	 * @param roleName name of the Role
	 * @return Role with the name roleName
	 */
	public static Role createRole(String roleName){
		try {
			intArgsClass=new Class<?>[]{String.class};
			intArgs=new Object[]{roleName};
			classDefinition=Class.forName("mane.metamodel.Role");
			intArgsConstructor=classDefinition.getConstructor(intArgsClass);
			return (Role)ObjectCreator.createObject(intArgsConstructor,intArgs);
		} catch (ClassNotFoundException e) {
			logger.fatal("Could not find class for mane.metamodel.Role!",e);
			e.printStackTrace();
		} catch (SecurityException e) {
			logger.fatal("Could not find class for mane.metamodel.Role!",e);
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			logger.fatal("Could not find such a method for mane.metamodel.Role!",e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Creates an ValidCombination for the given Association
	 * @param a Association to that the ValidCombination should belong
	 * @return ValidCombination object
	 */
	public static ValidCombination createValidCombination(Association a){
		try {
			intArgsClass=new Class<?>[]{Association.class};
			intArgs=new Object[]{a};
			classDefinition=Class.forName("mane.metamodel.ValidCombination");
			intArgsConstructor=classDefinition.getConstructor(intArgsClass);
			return (ValidCombination)ObjectCreator.createObject(intArgsConstructor,intArgs);
		} catch (ClassNotFoundException e) {
			logger.fatal("Could not find class for mane.metamodel.ValidCombination!",e);
			e.printStackTrace();
		} catch (SecurityException e) {
			logger.fatal("Could not find class for mane.metamodel.ValidCombination!",e);
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			logger.fatal("Could not find such a method for mane.metamodel.ValidCombination!",e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Creates an RoleConceptCombination object for the given role and concept set
	 * @param role Role to that the cV concepts are valid
	 * @param cV concepts that fit to the given Role within the ValidCombination vC
	 * @param vC the ValidCombination to that the RoleConceptCombination should belong
	 * @return the created RoleConceptCombination object
	 */
	public static RoleConceptCombination createRoleConceptCombination(Role role,Set<Concept> cV, ValidCombination vC){
		try {
			// getConstructor matches on the erased type, so the constructor must declare exactly
			// Set, not a Set implementation.
			intArgsClass=new Class<?>[]{Role.class,Set.class,ValidCombination.class};
			intArgs=new Object[]{role,cV,vC};
			classDefinition=Class.forName("mane.metamodel.RoleConceptCombination");
			intArgsConstructor=classDefinition.getConstructor(intArgsClass);
			return (RoleConceptCombination)ObjectCreator.createObject(intArgsConstructor,intArgs);
		} catch (ClassNotFoundException e) {
			logger.fatal("Could not find class for mane.metamodel.RoleConceptCombination!",e);
			e.printStackTrace();
		} catch (SecurityException e) {
			logger.fatal("Could not find class for mane.metamodel.RoleConceptCombination!",e);
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			logger.fatal("Could not find such a method for mane.metamodel.RoleConceptCombination!",e);
			e.printStackTrace();
		}
		return null;
	}
	
}
